/*
 * Lets the user edit a name in a text field with a live character counter, then confirm or cancel.
 * The starting name comes from setName and the confirm callback from setListener. Confirm notifies
 * the listener and then closes; cancel only closes. The typed text is read through inputText.
 */
package cn.com.telnevia.firehawk.activity.dialog

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.fragment.app.FragmentManager
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.databinding.DialogEditNameBinding
import listener.ConfirmDialogListener

class EditNameDialog : BaseDialogFragment() {
    private var showing = false
    val binding: DialogEditNameBinding
        get() = _binding!!
    private var _binding: DialogEditNameBinding? = null
    private var listener: ConfirmDialogListener? = null
    private var name = ""

    override fun getLayoutId(): Int {
        return R.layout.dialog_edit_name
    }

    /**
     * This reads the field live, so it only works while the view is bound, for example inside
     * allowOnClick, which runs before dismiss.
     */
    val inputText: String
        get() = binding.etName.text.toString()

    override fun initViews(view: View) {
        _binding = DialogEditNameBinding.bind(view)
        // The watcher is added before setupContent fills in the name, so the counter is right from
        // the start: a name of Cam shows 3/16.
        binding.etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // Counts the characters of the whole field on every change; the /16 is fixed text.
                binding.tvCount.text = binding.etName.text.toString().length.toString() + "/16"
            }
        })
        setupContent()
    }

    private fun setupContent() {
        binding.btnConfirm.setOnClickListener { view: View -> onConfirmClicked(view) }
        binding.btnCancel.setOnClickListener { view: View -> onCancelClicked(view) }
        binding.etName.setText(name)
    }

    private fun onConfirmClicked(view: View) {
        listener?.allowOnClick()
        dismiss()
    }

    private fun onCancelClicked(view: View) {
        dismiss()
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
     * Only stored here. The field picks it up the next time setupContent runs, either at initViews
     * or through setListener once the view is bound.
     */
    fun setName(name: String) {
        this.name = name
    }

    fun setListener(listener: ConfirmDialogListener?) {
        this.listener = listener
        // Once the view is bound, running setupContent again also writes name back into the field,
        // replacing any text the user has typed.
        if (null != _binding) {
            setupContent()
        }
    }
}
