/*
 * Shows a notice with a caller-supplied title and body and a single confirm button, using
 * BaseDialogFragment to inflate and size the window. Callers pass the text and listener through
 * setContent. If that happens before the view exists, initViews applies the values; if it happens
 * afterwards, setupContent refreshes the views at once. Pressing confirm notifies the listener,
 * then closes the dialog.
 */
package cn.com.telnevia.firehawk.activity.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.databinding.Tp96xAddDeviceDialogBinding
import listener.ConfirmDialogListener

class AddDeviceNoticeDialog : BaseDialogFragment() {
    private var _binding: Tp96xAddDeviceDialogBinding? = null
    /**
     * Reading this before initViews has run throws, because of the !! on _binding.
     */
    val binding: Tp96xAddDeviceDialogBinding
        get() = _binding!!
    private var showing = false
    private var title = ""
    private var content = ""
    private var listener: ConfirmDialogListener? = null

    override fun getLayoutId(): Int {
        return R.layout.tp96x_add_device_dialog
    }

    override fun initViews(view: View) {
        _binding = Tp96xAddDeviceDialogBinding.bind(view)
        setupContent()
    }

    fun setupContent() {
        binding.tvTitle.text = title
        binding.tvContent.text = content
        // Running setupContent again only replaces this handler, because a view keeps just its
        // latest click listener.
        binding.btnConfirm.setOnClickListener { view: View -> onConfirmClicked(view) }
    }

    /**
     * Before the view exists, initViews applies these values. After that, they are shown at once.
     */
    fun setContent(title: String, content: String, listener: ConfirmDialogListener?) {
        this.title = title
        this.content = content
        this.listener = listener
        if (null != _binding) {
            setupContent()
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

    private fun onConfirmClicked(view: View) {
        // The listener is told before dismiss is called, and a null listener still lets the dialog
        // close.
        listener?.allowOnClick()
        dismiss()
    }
}
