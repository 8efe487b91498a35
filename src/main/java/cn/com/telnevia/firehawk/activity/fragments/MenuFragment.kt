/*
 * Drives a settings menu screen: onCreateView inflates the binding, and onViewCreated takes the
 * hosting MainActivity and calls initViews, which wires wheel pickers for alarm tones, pre-alarm
 * level and language, the unit, screen-mode and on/off toggles, and navigation taps. Each control
 * writes through SettingDataUtil and then redraws its own part of the screen, while refreshUI
 * paints every control from the stored setting once at start-up. The tone pickers share one
 * overlay whose target is chosen by alarmSlot, and previews started by
 * SettingDataUtil.playRingtoneAt are stopped on cancel, confirm, new scrolling and onDestroy. The
 * alarm labels are filled a second later by a message posted to handler.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.activity.widget.wheel.WheelView
import cn.com.telnevia.firehawk.app.AppContext
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.databinding.FragmentSettingMenuBinding
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.myutils.EventMessage
import cn.com.telnevia.firehawk.myutils.OtherUtils
import org.greenrobot.eventbus.EventBus
import wheel.OnWheelScrollListener
import wheel.WheelArrayAdapter

class MenuFragment : Fragment() {
    /**
     * Holds the inflated views; set in onCreateView and read everywhere through binding.
     */
    private var _binding: FragmentSettingMenuBinding? = null

    /**
     * Non-null view of _binding; throws if read while _binding is still null, so every caller must
     * run after onCreateView.
     */
    private val binding get() = _binding!!

    /**
     * Lists the ringtone titles, so a wheel position is an index into ringtoneTitles; the stored
     * tone values are such indices too, and refreshProAlarm looks titles up by them.
     */
    private lateinit var ringtoneAdapter: WheelArrayAdapter<String>
    private lateinit var preAdapter: WheelArrayAdapter<String>
    /**
     * Picks the alarm being edited: 0 and 1 index into alarmToneIndex, -1 means the disconnect
     * alarm. The confirm handler branches on alarmSlot >= 0.
     */
    var alarmSlot = 0
    /**
     * Set in onViewCreated; the handlers call mainModel and localeManageUtil on it, so initViews
     * must follow that assignment.
     */
    private lateinit var main: MainActivity
    private lateinit var language: Array<String>
    /**
     * Backing list shared by preAdapter and the label lookups in refreshUI and the pre-alarm OK
     * handler, so a wheel position and ringtoneIndex both index it.
     */
    private val preAlarm = ArrayList<String>()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingMenuBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any preview still playing so a tone started by the picker does not outlive the
        // fragment.
        SettingDataUtil.stopNoting()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Opens the tone picker at curSelTone and previews it; the value must be a valid position in
     * ringtoneTitles. Callers set alarmSlot first so the OK handler knows where to store the
     * choice.
     */
    private fun refreshAlarmWheelUI(curSelTone: Int) {
        binding.wvRingtone.currentItem = curSelTone //显示当前音乐
        binding.rlWvRingtone.visibility = View.VISIBLE //显示布局
        SettingDataUtil.playRingtoneAt(requireContext(), curSelTone)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast fails if another activity hosts the fragment; main must be set before
        // initViews, whose handlers use it.
        main = activity as MainActivity
        initViews()
    }

    fun initViews() {
        main.changeTitleColorToRedWithNight()
        ringtoneAdapter = WheelArrayAdapter(context, SettingDataUtil.getSetting().ringtoneTitles.toTypedArray<String>())
        ringtoneAdapter.setTextSize(20)
        ringtoneAdapter.setTextColor(ContextCompat.getColor(binding.root.context, R.color.black))
        language = main.resources.getStringArray(R.array.languages)

        // Registering even an empty listener makes the view clickable, so taps on the background
        // and on the picker overlay are consumed instead of reaching views behind them.
        binding.root.setOnClickListener { }
        binding.rlWvRingtone.setOnClickListener { }


        binding.wvRingtone.viewAdapter = ringtoneAdapter
        // Stops the preview when the wheel starts moving and plays the tone at the resting
        // position, so only the final choice is heard.
        binding.wvRingtone.addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingStarted(wheel: WheelView?) {
                SettingDataUtil.stopNoting()
            }

            override fun onScrollingFinished(wheel: WheelView?) {

                // wheel!! throws if the wheel library passes null.
                val pos = wheel!!.currentItem
                    SettingDataUtil.playRingtoneAt(requireContext(), pos)
            }

        })


        // Each alarm row sets alarmSlot before opening the picker; settingValues must have at
        // least alarmSlot + 1 entries or the lookup throws.
        binding.llProbeTimerRight.setOnClickListener {
            alarmSlot = 0

            refreshAlarmWheelUI(SettingDataUtil.getSetting().settingValues[alarmSlot])
        }

        binding.llAmbientAlarmRight.setOnClickListener {
            alarmSlot = 1
            refreshAlarmWheelUI(SettingDataUtil.getSetting().settingValues[alarmSlot])
        }


        // -1 makes the picker start from the single settingValue instead of a settingValues entry.
        binding.llDisconnectAlarmRight.setOnClickListener {
            alarmSlot = -1

            refreshAlarmWheelUI(SettingDataUtil.getSetting().settingValue)
        }

        // Closing without saving leaves the stored tones untouched and only hides the overlay and
        // stops the preview.
        binding.btWvRingtoneCancel.setOnClickListener {
            binding.rlWvRingtone.visibility = View.GONE
            SettingDataUtil.stopNoting()
        }

        // Hides the picker first, then saves the wheel position into the probe slot (alarmSlot >= 0)
        // or as the disconnect alarm (alarmSlot == -1). Labels are refreshed before the preview is
        // stopped.
        binding.btWvRingtoneOk.setOnClickListener {
            binding.rlWvRingtone.visibility = View.GONE
            val toneIndex = binding.wvRingtone.currentItem
            if (alarmSlot >= 0) {
                SettingDataUtil.setSettingItem(alarmSlot, toneIndex)
                refreshProAlarm()
                SettingDataUtil.stopNoting()

            } else {
                SettingDataUtil.setSettingValue(toneIndex)
                refreshProAlarm()
                SettingDataUtil.stopNoting()
            }
        }


        // Cleared before refill so calling initViews again does not append the names twice.
        preAlarm.clear()
        val preAlarmNames = requireActivity().resources.getStringArray(R.array.pre_alarm)
        preAlarm.addAll(preAlarmNames)
        preAdapter = WheelArrayAdapter<String>(
            context,
            preAlarm.toTypedArray<String>()
        )
        preAdapter.setTextSize(20)
        preAdapter.setTextColor(ContextCompat.getColor(binding.root.context, R.color.black))

        binding.wvPreAlarm.viewAdapter = preAdapter
        // The stored pre-alarm level must be a valid position in preAlarm; refreshUI indexes the same list with
        // it.
        binding.wvPreAlarm.currentItem = SettingDataUtil.getSetting().ringtoneIndex
        binding.llTempPre.setOnClickListener {
            binding.rlWvPre.visibility = View.VISIBLE
        }
        binding.rlWvPre.setOnClickListener { }
        binding.btWvPreCancel.setOnClickListener {
            binding.rlWvPre.visibility = View.GONE
        }
        // Saves the wheel position as ringtoneIndex, shows its name, then asks mainModel to clear
        // its pre-temperature alarms.
        binding.btWvPreOk.setOnClickListener {
            binding.rlWvPre.setVisibility(View.GONE)
            SettingDataUtil.setRingtoneIndex(binding.wvPreAlarm.getCurrentItem())
            binding.tvTempPre.setText(preAlarm[binding.wvPreAlarm.getCurrentItem()])
            main.mainModel.clearPreTempAlarms()
        }

        // The navigation rows only fire action ids from the navigation graph; NavController throws
        // if the current destination has no such action.
        binding.ibtBack.setOnClickListener {
            findNavController().navigate(R.id.menu_go_home)
        }

        binding.clContactsUs.setOnClickListener {
            findNavController().navigate(R.id.menu_go_contact_us)
        }

        binding.clProductRegistration.setOnClickListener {
            findNavController().navigate(R.id.menu_go_wr)
        }

        binding.clAbout.setOnClickListener {
            findNavController().navigate(R.id.menu_go_about)
        }
        binding.clFaqs.setOnClickListener {
            findNavController().navigate(R.id.go_faq)
        }


        // Acts only when the unit really changes: stores it, recolors the C/F pair and resets
        // mainModel's alarm controller. Tapping the unit already chosen does nothing.
        binding.btC.setOnClickListener {
            val isCelsius = SettingDataUtil.getSetting().isCelsius
            if (!isCelsius) {
                SettingDataUtil.setCelsius(true)
                refreshUnitUI(true)
                main.mainModel.resetAlarmController()
            }
        }
        binding.btF.setOnClickListener {
            val isCelsius = SettingDataUtil.getSetting().isCelsius
            if (isCelsius) {
                SettingDataUtil.setCelsius(false)
                refreshUnitUI(false)
                main.mainModel.resetAlarmController()
            }

        }


        // Screen modes 0, 1 and 2 map to the Auto, Light and Dark buttons; taps are ignored while
        // AppContext.instance.changingMode is set, and otherwise the index is stored before
        // main.changeMode() runs. Tapping the current mode still calls changeMode.
        binding.btScreenAuto.setOnClickListener {
            if (!AppContext.instance.changingMode) {
                SettingDataUtil.setSettingIndex(0)
                refreshScreenDisplayUI(0)
                main.changeMode()
            }

        }
        binding.btScreenLight.setOnClickListener {
            if (!AppContext.instance.changingMode) {
                SettingDataUtil.setSettingIndex(1)
                refreshScreenDisplayUI(1)
                main.changeMode()
            }

        }
        binding.btScreenDark.setOnClickListener {
            if (!AppContext.instance.changingMode) {
                SettingDataUtil.setSettingIndex(2)
                refreshScreenDisplayUI(2)
                main.changeMode()

            }

        }
        // Each toggle flips a stored flag and sets its icon from the returned new value, keeping
        // icon and setting in step.
        binding.ibtDisconnectNotice.setOnClickListener {
            val isOn = SettingDataUtil.toggleKeepScreenOn()
            binding.ibtDisconnectNotice.setImageResource(
                if (isOn) R.mipmap.setting_on else R.mipmap.setting_off
            )
        }
        // Flips the same flag as ibtInternalTemperature; only the tapped icon changes here, while
        // refreshUI draws both from that one flag. Then calls sendAllMeatTemps on the alarm
        // controller.
        binding.ibtBoosterAlarm.setOnClickListener {
            val isOn = SettingDataUtil.toggleShowNotification()
            binding.ibtBoosterAlarm.setImageResource(
                if (isOn) R.mipmap.setting_on else R.mipmap.setting_off
            )
            main.mainModel.alarmController.sendAllMeatTemps()
        }
        binding.ibtInternalTemperature.setOnClickListener {
            val isOn = SettingDataUtil.toggleShowNotification()
            binding.ibtInternalTemperature.setImageResource(
                if (isOn) R.mipmap.setting_on else R.mipmap.setting_off
            )
            main.mainModel.alarmController.sendAllTemps()
        }
        binding.ibtAmbientTemperature.setOnClickListener {
            val isOn = SettingDataUtil.toggleAlarmSound()
            binding.ibtAmbientTemperature.setImageResource(
                if (isOn) R.mipmap.setting_on else R.mipmap.setting_off
            )
            main.mainModel.alarmController.sendAllAmbientTemps()
        }

        binding.ibtAttentions.setOnClickListener {
            val isOn = SettingDataUtil.toggleAutoConnect()
            binding.ibtAttentions.setImageResource(
                if (isOn) R.mipmap.setting_on else R.mipmap.setting_off
            )
        }
        // Presets the wheel to the current language so the chooser opens on it; localeManageUtil!!
        // throws if it is null.
        binding.llLanguage.setOnClickListener {
            binding.wvLanguage.setCurrentItem(main.localeManageUtil!!.getLanguageIndex())
            binding.rlLanguageChose.visibility = View.VISIBLE
        }
        // Stores the language, posts an EventMessage on the default EventBus for its subscribers,
        // updates the label from the languages array and hides the chooser before mainModel
        // refreshes its language. The wheel position must be a valid index into language.
        binding.btWvOk.setOnClickListener {
            main.localeManageUtil!!.setLanguage(binding.wvLanguage.currentItem)

            val message = EventMessage()
            message.setMessage("do it")
            EventBus.getDefault().post(message)
            binding.tvLanguage.setText(language[binding.wvLanguage.currentItem])
            binding.rlLanguageChose.visibility = View.GONE
            main.mainModel.refreshLanguage()
        }
        binding.btWvCancel.setOnClickListener {
            binding.rlLanguageChose.visibility = View.GONE
        }
        // Attached after the listeners, which is fine because they read the wheel only when
        // tapped.
        val langAdapter = WheelArrayAdapter<String>(
            context,
            language
        )
        langAdapter.setTextSize(22)
        langAdapter.setTextColor(ContextCompat.getColor(binding.root.context, R.color.black))
        binding.wvLanguage.viewAdapter = langAdapter
        binding.tvLanguage.setText(language[main.localeManageUtil!!.getLanguageIndex()])
        // refreshUI must follow the preAlarm fill above, since it indexes that list.
        refreshUI()
        // The alarm labels are not set here; refreshProAlarm runs when message 110 arrives a
        // second later on handler.
        handler.sendEmptyMessageDelayed(110, 1000L)
    }

    /**
     * Shows the tone titles for the two probe slots and the disconnect alarm. The slot labels are
     * skipped when settingValues has fewer than two entries; the disconnect label and the log line
     * need settingValue and 0 to be valid indices into ringtoneTitles. Example: settingValues [2,
     * 0] shows title 2 for the probe and title 0 for ambient.
     */
    private fun refreshProAlarm() {
        val setting = SettingDataUtil.getSetting()
        if (setting.settingValues.size >= 2) {
            binding.tvProbeAlarm.setText(setting.ringtoneTitles[setting.settingValues[0]])
            binding.tvAmbientAlarm.setText(setting.ringtoneTitles[setting.settingValues[1]])
        }

        binding.tvDisconnectAlarm.text = setting.ringtoneTitles[setting.settingValue]
        AppLogger.info("refreshProAlarm","def:"+ setting.ringtoneTitles[0])
    }

    /**
     * Paints every control from one snapshot of the setting; both notification icons follow
     * isShowNotification.
     */
    private fun refreshUI() {
        val setting = SettingDataUtil.getSetting()
        refreshUnitUI(setting.isCelsius)
        refreshScreenDisplayUI(setting.index)
        if (setting.isKeepScreenOn) {
            binding.ibtDisconnectNotice.setImageResource(R.mipmap.setting_on)
        } else {
            binding.ibtDisconnectNotice.setImageResource(R.mipmap.setting_off)
        }
        if (setting.isShowNotification) {
            binding.ibtBoosterAlarm.setImageResource(R.mipmap.setting_on)
            binding.ibtInternalTemperature.setImageResource(R.mipmap.setting_on)
        } else {
            binding.ibtBoosterAlarm.setImageResource(R.mipmap.setting_off)
            binding.ibtInternalTemperature.setImageResource(R.mipmap.setting_off)
        }



        if (setting.isAlarmSound) {
            binding.ibtAmbientTemperature.setImageResource(R.mipmap.setting_on)
        } else {
            binding.ibtAmbientTemperature.setImageResource(R.mipmap.setting_off)
        }

        if (setting.isAutoConnect) {
            binding.ibtAttentions.setImageResource(R.mipmap.setting_on)
        } else {
            binding.ibtAttentions.setImageResource(R.mipmap.setting_off)
        }
        // Needs preAlarm already filled and ringtoneIndex inside its range.
        binding.tvTempPre.setText(preAlarm[setting.ringtoneIndex])


        binding.tvVersion.text ="V"+ OtherUtils.versionName(main)

    }

    /**
     * The chosen unit gets white text on the red half-round background, and the other gets the
     * theme text color on gray.
     */
    private fun refreshUnitUI(celsius: Boolean) {
        if (celsius) {
            binding.btC.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.white
                )
            )
            binding.btC.setBackgroundResource(R.drawable.half_round_red)
            binding.btF.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.new_pro_text_color
                )
            )
            binding.btF.setBackgroundResource(R.drawable.half_round_bg_gray)
        } else {
            binding.btC.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.new_pro_text_color
                )
            )
            binding.btC.setBackgroundResource(R.drawable.half_round_bg_gray)

            binding.btF.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.white
                )
            )
            binding.btF.setBackgroundResource(R.drawable.half_round_red)
        }
    }

    /**
     * Modes 0 and 1 color their pair inside the when block and then fall through to grey the Dark
     * button below; mode 2 greys Auto and Light, highlights Dark and returns early. Example: mode
     * 1 gives Auto gray, Light red, then Dark gray. Any other value returns with no change.
     */
    private fun refreshScreenDisplayUI(screenDisplayMode: Int) {
        when (screenDisplayMode) {
            0 -> {
                binding.btScreenAuto.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.white
                    )
                )
                binding.btScreenAuto.setBackgroundResource(R.drawable.half_round_red)

                binding.btScreenLight.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.new_pro_text_color
                    )
                )
                binding.btScreenLight.setBackgroundResource(R.drawable.half_round_bg_gray)
            }
            1 -> {
                binding.btScreenAuto.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.new_pro_text_color
                    )
                )
                binding.btScreenAuto.setBackgroundResource(R.drawable.half_round_bg_gray)

                binding.btScreenLight.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.white
                    )
                )
                binding.btScreenLight.setBackgroundResource(R.drawable.half_round_red)
            }
            2 -> {
                binding.btScreenAuto.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.new_pro_text_color
                    )
                )
                binding.btScreenAuto.setBackgroundResource(R.drawable.half_round_bg_gray)
                binding.btScreenLight.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.new_pro_text_color
                    )
                )
                binding.btScreenLight.setBackgroundResource(R.drawable.half_round_bg_gray)
                binding.btScreenDark.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.white
                    )
                )
                binding.btScreenDark.setBackgroundResource(R.drawable.half_round_red)
                return
            }
            else -> return
        }
        binding.btScreenDark.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.new_pro_text_color
            )
        )
        binding.btScreenDark.setBackgroundResource(R.drawable.half_round_bg_gray)
    }

    /**
     * Built on the looper of the thread that constructs the fragment; myLooper()!! throws on a
     * thread without one. Message 110 is the delayed trigger posted by initViews, and other codes
     * are ignored.
     */
    val handler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 110) {
              refreshProAlarm()
            }
        }
    }
}
