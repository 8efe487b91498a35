/*
 * Warns of low battery, with the message chosen by setBoxVersion, and both of its buttons simply
 * close it. isShowing exposes a flag that show sets to true and this class's dismiss sets back to
 * false.
 */
package cn.com.telnevia.firehawk.activity.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.databinding.Tp96xLowBatteryDialogBinding

class LowBatteryDialog : BaseDialogFragment() {
    private var showing = false
    private var boxVersion = false
    private var _binding: Tp96xLowBatteryDialogBinding? = null
    val binding: Tp96xLowBatteryDialogBinding
        get() = _binding!!

    override fun getLayoutId(): Int {
        return R.layout.tp96x_low_battery_dialog
    }

    override fun initViews(view: View) {
        _binding = Tp96xLowBatteryDialogBinding.bind(view)
        setupContent()
    }

    private fun setupContent() {
        binding.btnClose.setOnClickListener { view: View -> onCloseClicked(view) }
        binding.btnConfirm.setOnClickListener { view: View -> onDismissClicked(view) }
        // The flag is read only here, so setBoxVersion has to be called before the view is
        // created. Later changes are not shown.
        if (boxVersion) {
            binding.tvContent.text = requireContext().getString(R.string.low_battery_box)
        } else {
            binding.tvContent.text = requireContext().getString(R.string.low_battery_pro)
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        showing = true
        super.show(manager, tag)
    }

    override fun dismiss() {
        showing = false
        super.dismiss()
    }

    fun isShowing(): Boolean {
        return showing
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onDismissClicked(view: View) {
        dismiss()
    }

    fun setBoxVersion(boxVersion: Boolean) {
        this.boxVersion = boxVersion
    }
}
