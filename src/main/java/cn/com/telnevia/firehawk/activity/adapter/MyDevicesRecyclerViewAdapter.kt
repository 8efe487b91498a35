/*
 * Lists saved devices in a RecyclerView, and each row inflates one layout holding TP901/TP902,
 * TP960 and TP962 sub-layouts. Only deviceType 3 is drawn: a single-probe device uses the TP960
 * layout through DeviceViewBinder.bindSingleTempItem, and any other probe count uses the TP962
 * layout through bindQuadTempItem. Taps go to DeviceItemActionListener with the device, its
 * position and a probe index, and the menu icon reports onItemLongClick. The adapter keeps its own
 * copy of the list, which updateDevices replaces as a whole.
 */
package cn.com.telnevia.firehawk.activity.adapter

import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import cn.com.telnevia.firehawk.databinding.FragmentDeviceBinding
import cn.com.telnevia.firehawk.databinding.LayoutTp960NewBinding
import cn.com.telnevia.firehawk.databinding.LayoutTp962Binding
import cn.com.telnevia.firehawk.sql.data.DeviceData

class MyDevicesRecyclerViewAdapter(
    devicesData: ArrayList<DeviceData>,
    private val listener: DeviceViewBinder.DeviceItemActionListener
) : RecyclerView.Adapter<MyDevicesRecyclerViewAdapter.ViewHolder>() {
    /**
     * Shallow copy, so adding or removing entries in the caller's list does not change the rows.
     */
    private val devices: ArrayList<DeviceData> = devicesData.clone() as ArrayList<DeviceData>

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val deviceData = devices[position];
        if (deviceData.deviceType == 3) {
            // TP960设备
            if (deviceData.probeCount == 1) {
                // A tap on the TP960 layout or on the outer root opens probe 0, the only probe.
                holder.tp960Binding.root.setOnClickListener {
                    listener.onItemClick(
                        holder.tp960Binding.root,
                        deviceData,
                        position,
                        0
                    )
                }
                holder.tp960Binding.ivMenu.setOnClickListener {
                    listener.onItemLongClick(
                        holder.tp960Binding.root,
                        deviceData
                    )
                }
                DeviceViewBinder.bindSingleTempItem(position, holder, deviceData)
                // Visibilities are set on every bind because a holder may have shown the other
                // layout before it was recycled.
                holder.tp960Binding.root.visibility = VISIBLE
                // With at most one device the switch icon is INVISIBLE, so it keeps its space in
                // the layout.
                if (devices.size <= 1) holder.tp960Binding.ivSwitchDevice.visibility =
                    INVISIBLE else holder.tp960Binding.ivSwitchDevice.visibility =
                    VISIBLE
                holder.tp962Binding.root.visibility = GONE
                // 其他设备隐藏
                holder.tp901Tp902Layout.visibility = GONE
                holder.rootView.setOnClickListener {
                    listener.onItemClick(
                        holder.rootView,
                        deviceData,
                        position,
                        0
                    )
                }

            } else {
                // Each probe area reports its own probe index, 0 or 1, with the TP962 root as the
                // view.
                holder.tp962Binding.llProbe1.setOnClickListener {
                    listener.onItemClick(
                        holder.tp962Binding.root,
                        deviceData,
                        position,
                        0
                    )
                }
                holder.tp962Binding.llProbe2.setOnClickListener {
                    listener.onItemClick(
                        holder.tp962Binding.root,
                        deviceData,
                        position,
                        1
                    )
                }
                holder.tp962Binding.ivMenu.setOnClickListener {
                    listener.onItemLongClick(
                        holder.tp962Binding.root,
                        deviceData
                    )
                }
                DeviceViewBinder.bindQuadTempItem(position, holder, deviceData)
                holder.tp960Binding.root.visibility = GONE
                holder.tp962Binding.root.visibility = VISIBLE
                if (devices.size <= 1) holder.tp962Binding.ivSwitchDevice.visibility =
                    INVISIBLE else holder.tp962Binding.ivSwitchDevice.visibility =
                    VISIBLE
                // 其他设备TP901 TP902隐藏
                holder.tp901Tp902Layout.visibility = GONE
                // The outer root picks no probe here; a listener a single-probe bind left goes.
                holder.rootView.setOnClickListener(null)
            }
        }
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = FragmentDeviceBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    inner class ViewHolder(binding: FragmentDeviceBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Handles to the three device sub-layouts, so that onBindViewHolder can show one and hide
         * the others.
         */
        val rootView: LinearLayoutCompat = binding.root
        val tp901Tp902Layout: LinearLayoutCompat = binding.llTp901Tp902
        val tp960Binding: LayoutTp960NewBinding = binding.llTp960
        val tp962Binding: LayoutTp962Binding = binding.llTp962
    }

    /**
     * Clears the list, adds a copy() of each element and redraws every row.
     */
    fun updateDevices(deviceData: ArrayList<DeviceData>) {
        devices.clear();
        for (device in deviceData) {
            devices.add(device.copy())
        }
        notifyDataSetChanged()
    }
}
