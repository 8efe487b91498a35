/*
 * Shows a general-purpose confirm dialog whose title, text, button layout and listener are all set
 * through setContent. Values set before the view exists are applied by initViews; values set later
 * make updateViews redraw at once, so one instance can show different messages. Confirm calls
 * allowOnClick and cancel calls refuseOnClick, and each then closes the dialog. isShowing reports
 * the flag kept by show and dismiss.
 */
package cn.com.telnevia.firehawk.activity.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.databinding.Tp96xOthersDialogBinding
import listener.ConfirmDialogListener

class OthersDialog : BaseDialogFragment() {
    private var showing = false
    private var _binding: Tp96xOthersDialogBinding? = null
    val binding: Tp96xOthersDialogBinding
        get() = _binding!!
    private var title = ""
    private var content = ""
    private var hideButtons = false
    private var listener: ConfirmDialogListener? = null

    override fun getLayoutId(): Int {
        return R.layout.tp96x_others_dialog
    }

    override fun initViews(view: View) {
        _binding = Tp96xOthersDialogBinding.bind(view)
        updateViews()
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

    fun setContent(
        title: String,
        content: String,
        hideButtons: Boolean,
        listener: ConfirmDialogListener?
    ) {
        this.title = title
        this.content = content
        this.hideButtons = hideButtons
        this.listener = listener
        if (null != _binding) {
            updateViews()
        }
    }

    fun updateViews() {
        // An empty title leaves the title view as it is, showing either the layout's text or the
        // title from an earlier call.
        if (title.length > 0) {
            binding.tvTitle.text = title
        }
        binding.tvContent.text = content
        // Hiding the buttons removes cancel and its divider and swaps confirm's background to the
        // one-button drawable. Showing them again puts back both views and the two-button
        // drawable.
        if (hideButtons) {
            binding.btnCancel.visibility = View.GONE
            binding.divider.visibility = View.GONE
            binding.btnConfirm.setBackgroundResource(R.drawable.half_round_bottom_red)
        } else {
            binding.btnCancel.visibility = View.VISIBLE
            binding.divider.visibility = View.VISIBLE
            binding.btnConfirm.setBackgroundResource(R.drawable.half_round_bottom_right_red)
        }
        // Handlers are set again on every redraw; each view keeps only its latest one.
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
}
