/*
 * Asks the user to confirm starting or stopping a recording, with the message chosen by
 * setRecording. It also has an attention row that toggles one stored setting. Confirm and cancel
 * call dismiss first and then tell the listener. The attention row toggles the background alarm
 * when the tip is about stopping and alarm vibration when it is about starting, then redraws its
 * icon from the result.
 */
package cn.com.telnevia.firehawk.activity.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.databinding.LayoutRecordingDialogBinding
import listener.ConfirmDialogListener

class RecordTipDialog : BaseDialogFragment() {
    private var showing = false
    val binding: LayoutRecordingDialogBinding
        get() = _binding!!
    private var _binding: LayoutRecordingDialogBinding? = null
    private var listener: ConfirmDialogListener? = null
    private var recording = false

    override fun getLayoutId(): Int {
        return R.layout.layout_recording_dialog
    }

    override fun initViews(view: View) {
        _binding = LayoutRecordingDialogBinding.bind(view)
        setupContent()
    }

    private fun setupContent() {
        binding.btnConfirm.setOnClickListener { view: View -> onAllowClicked(view) }
        binding.btnCancel.setOnClickListener { view: View -> onRefuseClicked(view) }
        // recording is read only here. setRecording changes the text only if it is called before
        // initViews, or before setListener once the view is bound.
        if (recording) {
            binding.tvContent.text = requireContext().getString(R.string.stop_recording_tips)
        } else {
            binding.tvContent.text = requireContext().getString(R.string.start_recording_tips)
        }
        // setupContent never sets the attention icon, so it shows the layout's image until the
        // first tap.
        binding.llAttention.setOnClickListener { view: View -> onAttentionClicked(view) }
    }

    private fun onAllowClicked(view: View) {
        dismiss()
        listener?.allowOnClick()
    }

    private fun onRefuseClicked(view: View) {
        dismiss()
        listener?.refuseOnClick()
    }

    /**
     * Each tap toggles the stored value again. The icon is hollow when the toggle returns true and
     * filled otherwise.
     */
    private fun onAttentionClicked(view: View) {
        // The setting for the current tip decides which attention icon is shown
        val hollow = if (recording) {
            SettingDataUtil.toggleBackgroundAlarm()
        } else {
            SettingDataUtil.toggleAlarmVibration()
        }
        if (hollow) {
            binding.ivAttention.setImageResource(R.drawable.round_attention_hollow)
        } else {
            binding.ivAttention.setImageResource(R.drawable.round_attention)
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

    fun setListener(listener: ConfirmDialogListener?) {
        // Once the view is bound, this reruns setupContent, which also reapplies the recording
        // text.
        this.listener = listener
        if (null != _binding) {
            setupContent()
        }
    }

    fun setRecording(recording: Boolean) {
        this.recording = recording
    }
}
