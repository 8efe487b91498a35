/*
 * Subclasses fill the title and text through setTexts, which stores them and copies them into the
 * views when those exist. initViews binds the layout, wires the confirm button and copies the
 * stored texts in. The showing flag follows this instance's show and dismiss calls.
 */
package cn.com.telnevia.firehawk.activity.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.databinding.Tp96xAlarmDialogBinding
import listener.ConfirmDialogListener

/**
 * The alarm dialogs' common part: a title, a text and a confirm button that tells the listener.
 * The texts can be set before or after the view exists.
 */
abstract class Tp96xAlarmDialog : BaseDialogFragment() {
    private var showing = false
    private var _binding: Tp96xAlarmDialogBinding? = null
    private var title: CharSequence = ""
    private var content: CharSequence = ""
    private var listener: ConfirmDialogListener? = null

    override fun getLayoutId() = R.layout.tp96x_alarm_dialog

    override fun initViews(view: View) {
        _binding = Tp96xAlarmDialogBinding.bind(view)
        // Confirm tells the listener first and then dismisses; with a null listener it only
        // dismisses.
        _binding!!.btnConfirm.setOnClickListener {
            listener?.allowOnClick()
            dismiss()
        }
        updateViews()
    }

    protected fun setTexts(title: CharSequence, content: CharSequence) {
        this.title = title
        this.content = content
        updateViews()
    }

    private fun updateViews() {
        _binding?.tvTitle?.text = title
        _binding?.tvContent?.text = content
    }

    fun setConfirmListener(listener: ConfirmDialogListener?) {
        this.listener = listener
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Set before super.show, whose transaction is committed later, so isShowing is already
        // true when show returns.
        showing = true
        super.show(manager, tag)
    }

    override fun dismiss() {
        showing = false
        // Before the fragment is added, only the flag is cleared.
        if (isAdded) super.dismiss()
    }

    /** Tracks calls to show and dismiss on this instance. */
    fun isShowing() = showing
}
