/*
 * Shows a fixed notice whose title and text come from string resources. Its one button only closes
 * the dialog, and it takes no input from callers and notifies no one.
 */
package cn.com.telnevia.firehawk.activity.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.databinding.Tp96xBelowDialogBinding

class DevicesOverDialog : BaseDialogFragment() {
    private var _binding: Tp96xBelowDialogBinding? = null
    val binding: Tp96xBelowDialogBinding
        get() = _binding!!
    private var showing = false

    override fun getLayoutId(): Int {
        return R.layout.tp96x_below_dialog
    }

    override fun initViews(view: View) {
        _binding = Tp96xBelowDialogBinding.bind(view)
        // The text is set here rather than by callers, so every instance shows the same message.
        _binding?.tvTitle?.text = binding.root.context.getString(R.string.notice)
        _binding?.tvContent?.text = binding.root.context.getString(R.string.devices_over_tips)
        _binding?.btnConfirm?.setOnClickListener { view: View -> onCloseClicked(view) }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        showing = true
        super.show(manager, tag)
    }

    override fun dismiss() {
        showing = false
        super.dismiss()
    }

    /**
     * Close does nothing beyond dismiss; there is no listener to notify.
     */
    private fun onCloseClicked(view: View) {
        dismiss()
    }
}
