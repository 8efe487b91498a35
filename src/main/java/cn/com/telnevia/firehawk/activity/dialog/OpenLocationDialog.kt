/*
 * Asks the user to allow or refuse a request. Each button tells the ConfirmDialogListener which
 * choice was made and then closes the dialog. The layout's text is fixed; the caller supplies only
 * the listener, which is read at click time, so it can be set before or after showing.
 */
package cn.com.telnevia.firehawk.activity.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.databinding.Tp96xBleDialogBinding
import listener.ConfirmDialogListener

class OpenLocationDialog : BaseDialogFragment() {
    private var listener: ConfirmDialogListener? = null
    private var _binding: Tp96xBleDialogBinding? = null
    val binding: Tp96xBleDialogBinding
        get() = _binding!!
    private var showing = false

    override fun getLayoutId(): Int {
        return R.layout.tp96x_ble_dialog
    }

    override fun initViews(view: View) {
        _binding = Tp96xBleDialogBinding.bind(view)
        bindListeners()
    }

    private fun bindListeners() {
        // Confirm maps to allowOnClick and cancel to refuseOnClick. With no listener set, either
        // button just closes the dialog.
        binding.btnConfirm.setOnClickListener { view: View -> onAllowClicked(view) }
        binding.btnCancel.setOnClickListener { view: View -> onRefuseClicked(view) }
    }

    private fun onAllowClicked(view: View) {
        listener?.allowOnClick()
        dismiss()
    }

    private fun onRefuseClicked(view: View) {
        listener?.refuseOnClick()
        dismiss()
    }

    fun setListener(listener: ConfirmDialogListener?) {
        this.listener = listener
    }

    override fun show(manager: FragmentManager, tag: String?) {
        showing = true
        super.show(manager, tag)
    }

    override fun dismiss() {
        showing = false
        super.dismiss()
    }
}
