/*
 * Asks for an email address, with cancel and confirm buttons that report each press to a
 * ConfirmDialogListener. An address set through setEmail is written into the field at initViews,
 * and the caller reads the entry through emailText. Neither button calls dismiss here, so the
 * dialog stays open until dismiss is called.
 */
package cn.com.telnevia.firehawk.activity.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.databinding.DialogSendEmailBinding
import listener.ConfirmDialogListener

class EnterEmailDialog : BaseDialogFragment() {
    private var showing = false
    val binding: DialogSendEmailBinding
        get() = _binding!!
    private var _binding: DialogSendEmailBinding? = null
    private var listener: ConfirmDialogListener? = null
    private var email = ""

    override fun getLayoutId(): Int {
        return R.layout.dialog_send_email
    }

    /**
     * This is only valid while the view is bound, because binding throws before initViews.
     */
    val emailText: String
        get() = binding.etEmail.text.toString()

    override fun initViews(view: View) {
        _binding = DialogSendEmailBinding.bind(view)
        setupContent()
    }

    private fun setupContent() {
        binding.btnCancel.setOnClickListener { view: View -> onRefuseClicked(view) }
        binding.btnConfirm.setOnClickListener { view: View -> onAllowClicked(view) }
        // An empty stored address leaves the field with whatever the layout gives it.
        if (email.isNotEmpty()) {
            binding.etEmail.setText(email)
        }
    }

    private fun onRefuseClicked(view: View) {
        listener?.refuseOnClick()
    }

    private fun onAllowClicked(view: View) {
        listener?.allowOnClick()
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
     * Only stored; it reaches the field only when setupContent runs at initViews.
     */
    fun setEmail(email: String) {
        this.email = email
    }

    fun setListener(listener: ConfirmDialogListener?) {
        this.listener = listener
    }
}
