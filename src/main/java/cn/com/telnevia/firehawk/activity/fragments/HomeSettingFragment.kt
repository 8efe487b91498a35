/*
 * Shows and edits the settings of the currently bound device: power, alarm and enabled switches, a
 * pre-alarm picker and a ringtone choice per alarm slot. onCreateView inflates the binding, then
 * onViewCreated runs initViews, which fills the pre-alarm list, wires every control to a
 * DeviceBounded or SettingDataUtil call and ends with refreshUI. After a switch click, refreshUI
 * re-reads the stored device, so the drawn state comes from DeviceBounded, not from local flags.
 * Tapping an alarm row records alarmSlot and opens the ringtone overlay, and its confirm writes
 * the wheel position into that slot.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.activity.widget.wheel.WheelView
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.databinding.FragmentHomeSettingBinding
import cn.com.telnevia.firehawk.sql.data.DeviceData
import wheel.OnWheelScrollListener
import wheel.WheelArrayAdapter

class HomeSettingFragment : Fragment() {

    /**
     * Set in onCreateView; binding unwraps it with !!, so reading binding before onCreateView has
     * run throws.
     */
    private var _binding: FragmentHomeSettingBinding? = null

    private val binding
        get() = _binding!!

    /**
     * Zero-based slot (0 to 3) of the alarm row tapped last; the ringtone confirm writes into this
     * slot, and it stays 0 until a row is tapped.
     */
    var alarmSlot = 0
    private val preAlarm = ArrayList<String>()
    private var preAdapter: WheelArrayAdapter<String>? = null
    private var ringtoneAdapter: WheelArrayAdapter<String>? = null

    /**
     * Re-reads the device from DeviceBounded on every call and does nothing when there is no
     * current device.
     */
    private fun refreshUI() {
        DeviceBounded.getCurrentDevice()?.let {
            binding.switchPower.setBackgroundResource(getOnOffRes(it.isEnabled))
            // The alarm switch shows on when any slot holds a tone index above 0, e.g. [0, 0, 3,
            // 0] gives on, while all zeros give off.
            binding.switchAlarm.setBackgroundResource(getOnOffRes(it.alarmIndexes.any { toneIndex -> toneIndex > 0 }))
            refreshProTimer(it)
            // The mode (the pre-alarm position) must be a valid index into the pre_alarm array, so preAlarm has to be
            // filled before this runs.
            binding.tvPreAlarm.text = preAlarm[it.mode]
            binding.switchEnabled.setBackgroundResource(getOnOffRes(it.isActive))
        }
    }

    private fun getOnOffRes(on: Boolean): Int {
        return if (on) {
            R.mipmap.device_on
        } else {
            R.mipmap.device_off
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHomeSettingBinding.inflate(inflater, container, false)
        return binding.root
    }

    lateinit var main: MainActivity
    private fun initViews() {
        // With no current device nothing is wired and refreshUI is not called, so the view keeps
        // its layout defaults.
        if (DeviceBounded.getCurrentDevice() != null) {
            main = activity as MainActivity
            preAlarm.clear()
            // Clearing first keeps entries from doubling if initViews runs again on a recreated
            // view; both preAdapter and the final refreshUI read this list.
            preAlarm.addAll(requireActivity().resources.getStringArray(R.array.pre_alarm))

            // The empty listener makes the root clickable, so taps on its empty areas are consumed
            // here instead of passing to views below.
            binding.root.setOnClickListener { }

            binding.btnBack.setOnClickListener {
                findNavController().navigate(R.id.home_setting_go_back)
            }

            // Each switch toggles the stored state, then refreshUI redraws from the device instead
            // of flipping the image locally.
            binding.switchPower.setOnClickListener {
                DeviceBounded.toggleCurrentEnabled()
                refreshUI()
            }

            binding.switchAlarm.setOnClickListener {
                DeviceBounded.toggleAllAlarms()
                refreshUI()
            }

            binding.switchEnabled.setOnClickListener {
                DeviceBounded.toggleCurrentState()
                refreshUI()
            }

            binding.btnFaq.setOnClickListener {
                findNavController().navigate(R.id.go_faq)
            }

            // toTypedArray copies the list, so the wheel keeps these labels even if preAlarm
            // changes later.
            preAdapter = WheelArrayAdapter(context, preAlarm.toTypedArray()).apply {
                setTextSize(20)
            }

            binding.wheelPreAlarm.apply {
                setViewAdapter(preAdapter)
                // the device's own pre-alarm position, the one its label shows and confirm stores
                currentItem = DeviceBounded.getCurrentDevice()!!.mode
            }

            ringtoneAdapter =
                WheelArrayAdapter(context, SettingDataUtil.getSetting().ringtoneTitles.toTypedArray()).apply {
                    setTextSize(20)
                }
            binding.wheelRingtone.apply {
                setViewAdapter(ringtoneAdapter)
                addScrollingListener(object : OnWheelScrollListener {
                    override fun onScrollingStarted(wheel: WheelView?) {
                        // Stops the current preview while the wheel spins, so only the tone it
                        // stops on is played.
                        SettingDataUtil.stopNoting()
                    }

                    // Preview the ringtone the wheel stopped on
                    override fun onScrollingFinished(wheel: WheelView?) {
                        val position = wheel!!.currentItem
                        val context = requireContext()
                        SettingDataUtil.playRingtoneAt(context, position)
                    }
                })
            }

            // The wheel keeps whatever position it was last left at; it is only set from the
            // device in initViews.
            binding.btnPreAlarm.setOnClickListener {
                binding.layoutPreAlarmPicker.visibility = View.VISIBLE
            }

            // Consumes taps on the overlay background so they do not reach the controls underneath
            // it.
            binding.layoutPreAlarmPicker.setOnClickListener {}

            binding.btnPreAlarmCancel.setOnClickListener {
                binding.layoutPreAlarmPicker.visibility = View.GONE
            }

            binding.btnPreAlarmConfirm.setOnClickListener {
                // The position is read before hiding the picker and is stored as the device mode.
                val position = binding.wheelPreAlarm.currentItem
                binding.layoutPreAlarmPicker.visibility = View.GONE
                DeviceBounded.setCurrentMode(position)
                // the label and the alarm rows follow the stored position at once
                refreshUI()
            }

            // Tapping row 3, for example, sets alarmSlot to 2 and opens the wheel at
            // alarmIndexes[2], previewing that tone.
            binding.layoutAlarm1.setOnClickListener {
                alarmSlot = 0
                val device = DeviceBounded.getCurrentDevice()!!
                refreshAlarmWheelUI(device.alarmIndexes[alarmSlot])
            }

            binding.layoutAlarm2.setOnClickListener {
                alarmSlot = 1
                val device = DeviceBounded.getCurrentDevice()!!
                refreshAlarmWheelUI(device.alarmIndexes[alarmSlot])
            }

            binding.layoutAlarm3.setOnClickListener {
                alarmSlot = 2
                val device = DeviceBounded.getCurrentDevice()!!
                refreshAlarmWheelUI(device.alarmIndexes[alarmSlot])
            }

            binding.layoutAlarm4.setOnClickListener {
                alarmSlot = 3
                val device = DeviceBounded.getCurrentDevice()!!
                refreshAlarmWheelUI(device.alarmIndexes[alarmSlot])
            }

            // Consumes taps on the overlay background so they do not reach the alarm rows
            // underneath it.
            binding.layoutRingtonePicker.setOnClickListener {}

            binding.btnRingtoneCancel.setOnClickListener {
                binding.layoutRingtonePicker.visibility = View.GONE
                SettingDataUtil.stopNoting()
            }

            // With alarmSlot 1 and the wheel on 5, setAlarmValue(1, 5) runs and tvAlarm2 is
            // redrawn from the stored device; only the alarm rows are refreshed, then the preview
            // stops.
            binding.btnRingtoneConfirm.setOnClickListener {
                binding.layoutRingtonePicker.visibility = View.GONE
                val toneIndex = binding.wheelRingtone.currentItem
                DeviceBounded.setAlarmValue(alarmSlot, toneIndex)
                val device = DeviceBounded.getCurrentDevice()!!
                refreshProTimer(device)
                SettingDataUtil.stopNoting()
            }

            refreshUI()
        }
    }

    /**
     * position must be a valid index into ringtoneNames. The wheel is set to it, the picker is shown,
     * and that tone is previewed at once.
     */
    private fun refreshAlarmWheelUI(position: Int) {
        // The wheel is positioned before the picker becomes visible, so it opens on the slot's
        // stored tone.
        binding.wheelRingtone.currentItem = position
        binding.layoutRingtonePicker.visibility = View.VISIBLE
        SettingDataUtil.playRingtoneAt(requireContext(), position)
    }

    // Shows one row per alarm slot of the device's mode (1, 2 or 4 slots)
    private fun refreshProTimer(deviceData: DeviceData) {
        val ringtoneNames = SettingDataUtil.getSetting().ringtoneTitles
        // A mode other than 1, 2 or 4 matches no branch, leaving every row label and visibility as
        // it was; with mode 2, rows 1 and 2 show and rows 3 and 4 are hidden.
        when (deviceData.mode) {
            1 -> {
                // Each stored tone index must lie within ringtoneTitles, or this lookup throws.
                binding.tvAlarm1.text = ringtoneNames[deviceData.alarmIndexes[0]]
                binding.layoutAlarm2.visibility = View.GONE
                binding.layoutAlarm3.visibility = View.GONE
                binding.layoutAlarm4.visibility = View.GONE
            }

            2 -> {
                binding.tvAlarm1.text = ringtoneNames[deviceData.alarmIndexes[0]]
                binding.tvAlarm2.text = ringtoneNames[deviceData.alarmIndexes[1]]
                binding.layoutAlarm2.visibility = View.VISIBLE
                binding.layoutAlarm3.visibility = View.GONE
                binding.layoutAlarm4.visibility = View.GONE
            }

            4 -> {
                binding.tvAlarm1.text = ringtoneNames[deviceData.alarmIndexes[0]]
                binding.tvAlarm2.text = ringtoneNames[deviceData.alarmIndexes[1]]
                binding.tvAlarm3.text = ringtoneNames[deviceData.alarmIndexes[2]]
                binding.tvAlarm4.text = ringtoneNames[deviceData.alarmIndexes[3]]
                binding.layoutAlarm2.visibility = View.VISIBLE
                binding.layoutAlarm3.visibility = View.VISIBLE
                binding.layoutAlarm4.visibility = View.VISIBLE
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews runs here because the binding and its views exist only once onCreateView has
        // returned.
        initViews()
    }
}
