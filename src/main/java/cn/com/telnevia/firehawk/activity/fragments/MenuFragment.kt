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
import wheel.OnWheelScrollListener
import wheel.WheelArrayAdapter

class MenuFragment : Fragment() {
    private var _binding: FragmentSettingMenuBinding? = null

    /**
     * Non-null only after onCreateView has run; reading it earlier throws. _binding is never reset
     * to null here.
     */
    private val binding get() = _binding!!

    private lateinit var ringtoneAdapter: WheelArrayAdapter<String>
    private lateinit var preAdapter: WheelArrayAdapter<String>
    /**
     * Picks the alarm being edited: 0 and 1 index into alarmToneIndex, -1 means the disconnect
     * alarm. The confirm handler branches on curpro >= 0.
     */
    var curpro = 0
    private lateinit var main: MainActivity
    private lateinit var language: Array<String>
    private val preAlarm = ArrayList<String>()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingMenuBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Stops any ringtone preview that is still playing when the fragment goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        SettingDataUtil.stopNoting()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * curSelTone is a position in ringtoneNames. The wheel is moved to it before the picker is
     * shown, and that tone is played as a preview.
     */
    private fun refreshAlarmWheelUI(curSelTone: Int) {
        binding.ringtoneWheel.currentItem = curSelTone //显示当前音乐
        binding.ringtonePicker.visibility = View.VISIBLE //显示布局
        SettingDataUtil.playRingtoneAt(requireContext(), curSelTone)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException if the host activity is not a MainActivity.
        main = activity as MainActivity
        initViews()
    }

    fun initViews() {
        main.changeTitleColorToRedWithNight()
        // Wheel positions match positions in ringtoneNames, and refreshProAlarm uses the same
        // positions to look up labels.
        ringtoneAdapter = WheelArrayAdapter(context, SettingDataUtil.getSetting().ringtoneNames.toTypedArray<String>())
        ringtoneAdapter.setTextSize(20)
        ringtoneAdapter.setTextColor(ContextCompat.getColor(binding!!.root.context, R.color.black))
        language = main.resources.getStringArray(R.array.languages)

        // Empty listeners make these views clickable, so taps on the open picker are consumed and
        // do not reach the items underneath.
        binding.root.setOnClickListener { }
        binding.ringtonePicker.setOnClickListener { }


        binding.ringtoneWheel.viewAdapter = ringtoneAdapter
        // The preview stops when scrolling starts and plays only for the item the wheel settles
        // on, so at most one preview sounds at a time.
        binding.ringtoneWheel.addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingStarted(wheel: WheelView?) {
                SettingDataUtil.stopNoting()
            }

            override fun onScrollingFinished(wheel: WheelView?) {

                val pos = wheel!!.currentItem
                    SettingDataUtil.playRingtoneAt(requireContext(), pos)
            }

        })


        binding.probeOneAlarmItem.setOnClickListener {
            curpro = 0

            refreshAlarmWheelUI(SettingDataUtil.getSetting().alarmToneIndex[curpro])
        }

        binding.probeTwoAlarmItem.setOnClickListener {
            curpro = 1
            refreshAlarmWheelUI(SettingDataUtil.getSetting().alarmToneIndex[curpro])
        }


        binding.disconnectAlarmItem.setOnClickListener {
            curpro = -1

            refreshAlarmWheelUI(SettingDataUtil.getSetting().disconnectAlarmIndex)
        }

        binding.ringtoneCancel.setOnClickListener {
            binding.ringtonePicker.visibility = View.GONE
            SettingDataUtil.stopNoting()
        }

        // Hides the picker first, then saves the wheel position into the probe slot (curpro >= 0)
        // or as the disconnect alarm (curpro == -1). Labels are refreshed before the preview is
        // stopped.
        binding.ringtoneConfirm.setOnClickListener {
            binding.ringtonePicker.visibility = View.GONE
            val curpos = binding.ringtoneWheel.currentItem
            if (curpro >= 0) {
                SettingDataUtil.setSettingItem(curpro, curpos)
                refreshProAlarm()
                SettingDataUtil.stopNoting()

            } else {
                SettingDataUtil.setSettingValue(curpos)
                refreshProAlarm()
                SettingDataUtil.stopNoting()
            }
        }


        // Cleared before refilling because initViews runs again each time the view is recreated
        // while the fragment instance, and this list, survive.
        preAlarm.clear()
        val tmpz = requireActivity().resources.getStringArray(R.array.pre_alarm)
        preAlarm.addAll(tmpz)
        preAdapter = WheelArrayAdapter<String>(
            context,
            preAlarm!!.toTypedArray<String>()
        )
        preAdapter.setTextSize(20)
        preAdapter.setTextColor(ContextCompat.getColor(binding!!.root.context, R.color.black))

        binding.preAlarmWheel.viewAdapter = preAdapter
        // preAlarmIndex must be a valid position in preAlarm; refreshUI indexes the same list with
        // it.
        binding.preAlarmWheel.currentItem = SettingDataUtil.getSetting().preAlarmIndex
        binding.preAlarmItem.setOnClickListener {
            binding.preAlarmPicker.visibility = View.VISIBLE
        }
        binding.preAlarmPicker.setOnClickListener { }
        binding.preAlarmCancel.setOnClickListener {
            binding.preAlarmPicker.visibility = View.GONE
        }
        // Order: save the wheel position, update the label from preAlarm at that position, then
        // send the value to the device.
        binding.preAlarmConfirm.setOnClickListener {
            binding.preAlarmPicker.setVisibility(View.GONE)
            SettingDataUtil.removeSettingItem(binding.preAlarmWheel.getCurrentItem())
            binding.preAlarmText.setText(preAlarm[binding.preAlarmWheel.getCurrentItem()])
            main.mainModel.sendPreAlarm()
        }

        binding.homeItem.setOnClickListener {
            findNavController().navigate(R.id.menu_go_home)
        }

        binding.contactUsItem.setOnClickListener {
            findNavController().navigate(R.id.menu_go_contact_us)
        }

        binding.wrItem.setOnClickListener {
            findNavController().navigate(R.id.menu_go_wr)
        }

        binding.aboutItem.setOnClickListener {
            findNavController().navigate(R.id.menu_go_about)
        }
        binding.faqItem.setOnClickListener {
            findNavController().navigate(R.id.go_faq)
        }


        // Acts only when the unit actually changes, so tapping the already selected unit saves and
        // sends nothing.
        binding.celsiusButton.setOnClickListener {
            val isCel = SettingDataUtil.getSetting().isCelsius
            if (!isCel) {
                SettingDataUtil.setFlagL(true)
                refreshUnitUI(true)
                main.mainModel.sendUnit()
            }
        }
        binding.fahrenheitButton.setOnClickListener {
            val isCel = SettingDataUtil.getSetting().isCelsius
            if (isCel) {
                SettingDataUtil.setFlagL(false)
                refreshUnitUI(false)
                main.mainModel.sendUnit()
            }

        }


        // Ignored while AppContext.instance.changingMode is true, so a second mode switch cannot
        // start before the current one finishes.
        binding.screenModeButton0.setOnClickListener {
            if (!AppContext.instance.changingMode) {
                SettingDataUtil.setSettingIndex(0)
                refreshScreenDisplayUI(0)
                main.changMode()
            }

        }
        binding.screenModeButton1.setOnClickListener {
            if (!AppContext.instance.changingMode) {
                SettingDataUtil.setSettingIndex(1)
                refreshScreenDisplayUI(1)
                main.changMode()
            }

        }
        binding.screenModeButton2.setOnClickListener {
            if (!AppContext.instance.changingMode) {
                SettingDataUtil.setSettingIndex(2)
                refreshScreenDisplayUI(2)
                main.changMode()

            }

        }
        // The toggle returns the new state, and the icon is set from that value instead of being
        // read back separately.
        binding.disconnectNoticeSwitch.setOnClickListener {
            val isOn = SettingDataUtil.toggleFlagF()
            binding.disconnectNoticeSwitch.setImageResource(
                if (isOn) R.mipmap.setting_on else R.mipmap.setting_off
            )
        }
        // After the icon is updated, the new booster state is sent to the device.
        binding.boosterAlarmSwitch.setOnClickListener {
            val isOn = SettingDataUtil.toggleFlagB()
            binding.boosterAlarmSwitch.setImageResource(
                if (isOn) R.mipmap.setting_on else R.mipmap.setting_off
            )
            main.mainModel.bleCommands().sendBoosterAlarm()
        }
        binding.internalTemperatureSwitch.setOnClickListener {
            val isOn = SettingDataUtil.toggleFlagB()
            binding.internalTemperatureSwitch.setImageResource(
                if (isOn) R.mipmap.setting_on else R.mipmap.setting_off
            )
            main.mainModel.bleCommands().sendInternalTemperature()
        }
        binding.ambientAlarmSwitch.setOnClickListener {
            val isOn = SettingDataUtil.toggleFlagC()
            binding.ambientAlarmSwitch.setImageResource(
                if (isOn) R.mipmap.setting_on else R.mipmap.setting_off
            )
            main.mainModel.bleCommands().sendAmbientTemperature()
        }

        binding.attentionsSwitch.setOnClickListener {
            val isOn = SettingDataUtil.toggleFlagD()
            binding.attentionsSwitch.setImageResource(
                if (isOn) R.mipmap.setting_on else R.mipmap.setting_off
            )
        }
        binding.languageItem.setOnClickListener {
            // The wheel is preset to the saved language before the picker opens, so cancelling
            // leaves nothing changed.
            binding.languageWheel.setCurrentItem(main.localManageUtil!!.languageIndex)
            binding.languagePicker.visibility = View.VISIBLE
        }
        // The wheel position is saved as the language index. The label is taken from the languages
        // array at that position, so that array's order must match languageIndex.
        binding.languageConfirm.setOnClickListener {
            main.localManageUtil!!.saveLanguage(binding.languageWheel.currentItem)

            val bm = EventMessage()
            bm.setMessage("do it")
            x2.c_2.c().k(bm)
            binding.languageText.setText(language[binding.languageWheel.currentItem])
            binding.languagePicker.visibility = View.GONE
            main.mainModel.applyLanguage()
        }
        binding.languageCancel.setOnClickListener {
            binding.languagePicker.visibility = View.GONE
        }
        val langAdapter = WheelArrayAdapter<String>(
            context,
            language
        )
        langAdapter.setTextSize(22)
        langAdapter.setTextColor(ContextCompat.getColor(binding!!.root.context, R.color.black))
        binding.languageWheel.viewAdapter = langAdapter
        binding.languageText.setText(language[main.localManageUtil!!.languageIndex])
        refreshUI()
        // A single delayed message: refreshProAlarm runs again one second after setup, through
        // handler.
        handler.sendEmptyMessageDelayed(110, 1000L)
    }

    /**
     * Probe labels are set only when alarmToneIndex has at least two entries. For example, [3, 5]
     * shows ringtoneNames[3] and ringtoneNames[5]. The disconnect label is always set, and the log
     * line requires ringtoneNames to be non-empty.
     */
    private fun refreshProAlarm() {
        val setting = SettingDataUtil.getSetting()
        if (setting.alarmToneIndex.size >= 2) {
            binding.probeOneAlarmText.setText(setting.ringtoneNames[setting!!.alarmToneIndex[0]])
            binding.probeTwoAlarmText.setText(setting.ringtoneNames[setting!!.alarmToneIndex[1]])
        }

        binding.disconnectAlarmText.text = setting.ringtoneNames[setting.disconnectAlarmIndex]
        AppLogger.info("refreshProAlarm","def:"+ setting.ringtoneNames[0])
    }

    /**
     * Redraws every control from the saved setting. boosterAlarmEnabled drives both the booster
     * icon and the internal-temperature icon.
     */
    private fun refreshUI() {
        val setting = SettingDataUtil.getSetting()
        refreshUnitUI(setting.isCelsius)
        refreshScreenDisplayUI(setting.screenDisplayMode)
        if (setting.disconnectNoticeEnabled) {
            binding.disconnectNoticeSwitch.setImageResource(R.mipmap.setting_on)
        } else {
            binding.disconnectNoticeSwitch.setImageResource(R.mipmap.setting_off)
        }
        if (setting.boosterAlarmEnabled) {
            binding.boosterAlarmSwitch.setImageResource(R.mipmap.setting_on)
            binding.internalTemperatureSwitch.setImageResource(R.mipmap.setting_on)
        } else {
            binding.boosterAlarmSwitch.setImageResource(R.mipmap.setting_off)
            binding.internalTemperatureSwitch.setImageResource(R.mipmap.setting_off)
        }



        if (setting.ambientAlarmEnabled) {
            binding.ambientAlarmSwitch.setImageResource(R.mipmap.setting_on)
        } else {
            binding.ambientAlarmSwitch.setImageResource(R.mipmap.setting_off)
        }

        if (setting.attentionsEnabled) {
            binding.attentionsSwitch.setImageResource(R.mipmap.setting_on)
        } else {
            binding.attentionsSwitch.setImageResource(R.mipmap.setting_off)
        }
        binding.preAlarmText.setText(preAlarm[setting.preAlarmIndex])


        binding.versionText.text ="V"+ OtherUtils.versionName(main)

    }

    private fun refreshUnitUI(celsius: Boolean) {
        if (celsius) {
            binding.celsiusButton.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.white
                )
            )
            binding.celsiusButton.setBackgroundResource(R.drawable.half_round_red)
            binding.fahrenheitButton.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.new_pro_text_color
                )
            )
            binding.fahrenheitButton.setBackgroundResource(R.drawable.half_round_bg_gray)
        } else {
            binding.celsiusButton.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.new_pro_text_color
                )
            )
            binding.celsiusButton.setBackgroundResource(R.drawable.half_round_bg_gray)

            binding.fahrenheitButton.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.white
                )
            )
            binding.fahrenheitButton.setBackgroundResource(R.drawable.half_round_red)
        }
    }

    /**
     * Modes 0 and 1 highlight their own button and fall through to grey out button 2. Mode 2
     * highlights button 2 and returns early. Any other value returns without changing anything,
     * leaving the previous highlight.
     */
    private fun refreshScreenDisplayUI(screenDisplayMode: Int) {
        when (screenDisplayMode) {
            0 -> {
                binding.screenModeButton0.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.white
                    )
                )
                binding.screenModeButton0.setBackgroundResource(R.drawable.half_round_red)

                binding.screenModeButton1.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.new_pro_text_color
                    )
                )
                binding.screenModeButton1.setBackgroundResource(R.drawable.half_round_bg_gray)
            }
            1 -> {
                binding.screenModeButton0.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.new_pro_text_color
                    )
                )
                binding.screenModeButton0.setBackgroundResource(R.drawable.half_round_bg_gray)

                binding.screenModeButton1.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.white
                    )
                )
                binding.screenModeButton1.setBackgroundResource(R.drawable.half_round_red)
            }
            2 -> {
                binding.screenModeButton0.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.new_pro_text_color
                    )
                )
                binding.screenModeButton0.setBackgroundResource(R.drawable.half_round_bg_gray)
                binding.screenModeButton1.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.new_pro_text_color
                    )
                )
                binding.screenModeButton1.setBackgroundResource(R.drawable.half_round_bg_gray)
                binding.screenModeButton2.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.white
                    )
                )
                binding.screenModeButton2.setBackgroundResource(R.drawable.half_round_red)
                return
            }
            else -> return
        }
        binding.screenModeButton2.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.new_pro_text_color
            )
        )
        binding.screenModeButton2.setBackgroundResource(R.drawable.half_round_bg_gray)
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; myLooper()!! throws if that
     * thread has none. Only message 110 is handled.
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
