/*
 * Lists scanned devices and reports either a tapped device or a press of the close icon to an
 * OnDeviceListener. The device list and listener come through the constructor. initViews hands
 * them to a ScanDeviceAdapter on the RecyclerView, and updateDevices pushes newer scan results
 * into that adapter.
 */
package cn.com.telnevia.firehawk.activity.dialog

import android.view.View
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.adapter.ScanDeviceAdapter
import cn.com.telnevia.firehawk.databinding.DialogScanDeviceBinding
import cn.com.telnevia.firehawk.sql.data.DeviceData

class ScanDeviceDialog(private val devices: ArrayList<DeviceData>, private val listener: OnDeviceListener) :
    BaseDialogFragment(), View.OnClickListener {

    /**
     * The form the system restores the dialog with after the activity is made again: no devices
     * and no listener, so its rows pick nothing and it only closes.
     */
    constructor() : this(ArrayList(), object : OnDeviceListener {
        override fun onDeviceSelected(deviceData: DeviceData) {}
        override fun onClose() {}
    })

    private var adapter: ScanDeviceAdapter? = null
    private var _binding: DialogScanDeviceBinding? = null
    private val binding: DialogScanDeviceBinding
        get() = _binding!!

    override fun getLayoutId(): Int {
        return R.layout.dialog_scan_device
    }

    override fun initViews(view: View) {
        _binding = DialogScanDeviceBinding.bind(view)
        binding.ivClose.setOnClickListener(this)
        adapter = ScanDeviceAdapter(devices, object : ScanDeviceAdapter.ScanDeviceClickListener {
            override fun onDeviceClick(deviceData: DeviceData) {
                // Selecting a device only notifies the listener; the dialog stays open.
                listener.onDeviceSelected(deviceData)
            }
        })
        binding.rvDevices.adapter = adapter
    }

    /**
     * Does nothing before initViews has created the adapter, or when the fragment is not shown as
     * a dialog. In those cases the results are dropped, not queued.
     */
    fun updateDevices(data: ArrayList<DeviceData>) {
        if (showsDialog) {
            if (adapter != null) {
                adapter!!.setData(data)
            }
        }
    }

    override fun onClick(v: View) {
        // Close reports onClose before dismissing. The id check limits this handler to the close
        // icon.
        if (v.id == R.id.iv_close) {
            listener.onClose()
            dismiss()
        }
    }

    /**
     * onDeviceSelected runs for each row tap. onClose runs just before the close icon dismisses
     * the dialog.
     */
    interface OnDeviceListener {
        fun onDeviceSelected(deviceData: DeviceData)
        fun onClose()
    }
}
