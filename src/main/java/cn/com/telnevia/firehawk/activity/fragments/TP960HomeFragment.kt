/*
 * Shows bound devices as swipeable probe pages in a ViewPager2, one page per probe across all
 * devices in list order, and keeps the global page index in SettingDataUtil in step with the
 * selected device and probe. initViews sets up the buttons, the slide tips, the adapter and a
 * device listener that MainActivity holds under the key "TP960HomeFragment"; onDestroy removes it
 * under the same key. After a 50 ms timer it scrolls to the pending index, runs calculation() to
 * derive curDeviceIndex and proIndex, and only then registers the page callback, so later swipes
 * repeat that work. Probe callbacks either write alarm and vibration flags into the device's
 * arrays or navigate to other screens. Ambient toggles start a two-second window in which
 * device-change events do not refresh the pages.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.activity.adapter.ViewPagerAdapter
import cn.com.telnevia.firehawk.activity.dialog.EditNameDialog
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.ProItem
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.data.TempHistoryUtil
import cn.com.telnevia.firehawk.databinding.FragmentTP960HomeBinding
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.myutils.OtherUtils
import prolistener.ProClickListener
import listener.ConfirmDialogListener
import listener.DeviceChangeListener
import cn.com.telnevia.firehawk.sql.data.DeviceData
import java.util.Timer
import java.util.TimerTask

class TP960HomeFragment : Fragment() {
    private var _binding: FragmentTP960HomeBinding? = null
    private lateinit var main: MainActivity
    private var proAdapter: ViewPagerAdapter? = null
    var proIndex = 0
    var curDeviceIndex = 0
    /**
     * Set by refreshDelay() and cleared by message 0 after 2000 ms. While true, curDeviceChange
     * returns without calling proAdapter.update().
     */
    var isSending =false
    private var editNameDialog: EditNameDialog? = null
    /**
     * Bound to the looper of the thread that constructs the fragment. The !! throws if that thread
     * has no looper.
     */
    private val timerHandler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // end of the delay started by refreshDelay()
                0 -> {
                    isSending = false
                }
                // hide the slide tips automatically
                11->{
                    // Persisting the flag keeps initViews from showing the tips again on later
                    // visits.
                    main.getSharedPreferences("temp_pro", Context.MODE_PRIVATE).edit().putBoolean("slide_tips_showed",true).apply()
                    binding.slideTips.visibility= View.GONE
                }
            }
        }
    }

    /**
     * Only current-device changes are handled. Changes to other devices are ignored here.
     */
    private val listener: DeviceChangeListener = object :DeviceChangeListener{
        override fun deviceChange(changedDevice: DeviceData) {

        }

        override fun curDeviceChange(changedDevice: DeviceData) {
            if (isSending){
                return
            }
            proAdapter?.update()
        }
    }

    /**
     * Throws if read before onCreateView has set _binding. This includes the handler, timer and
     * click code.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTP960HomeBinding.inflate(inflater, container, false)
        // Throws ClassCastException if the host activity is not MainActivity.
        main = activity as MainActivity
        return binding.root

    }

    override fun onDestroy() {
        super.onDestroy()
        // The key must match the one passed to setDeviceStateListener in initViews, or the
        // listener stays registered.
        if (activity != null) {
            (activity as MainActivity).removeDeviceStateListener("TP960HomeFragment")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }



    /**
     * Only three dots exist, so only curDeviceIndex 0 to 2 can be marked red. Example: with 2
     * devices and curDeviceIndex 1, point1 is gray, point2 is red and point3 is hidden. With a
     * single device the whole indicator is hidden.
     */
    private fun refreshBottom() {
        val tvPoints = arrayListOf(binding.point1,binding.point2,binding.point3)
        if (DeviceBounded.getDevicesBounded().size>1){
            binding.indicator.visibility = View.VISIBLE
            if (DeviceBounded.getDevicesBounded().size==2){
                binding.point3.visibility = View.GONE
            }else{
                binding.point3.visibility = View.VISIBLE
            }
            for (i in 0..2){
                tvPoints[i].text=" "
                tvPoints[i].setBackgroundResource(if (curDeviceIndex==i) R.drawable.round_red else R.drawable.round_gray)
            }
        }else{
            binding.indicator.visibility = View.INVISIBLE
        }
    }

    /**
     * removeMessages restarts the window instead of stacking timers. Two taps one second apart
     * keep isSending true until two seconds after the second tap.
     */
    private fun refreshDelay(){
        isSending = true
        timerHandler.removeMessages(0)
        timerHandler.sendEmptyMessageDelayed(0,2000)
    }

    // Maps the global page index to the device that holds it and the probe within that device
    fun calculation() {
        var position = 0
        for (i in DeviceBounded.getDevicesBounded().indices) {
            val count =DeviceBounded.getDevicesBounded()[i].probeCount
            position += count
            // Page indexes run through all devices in list order. With probeCount 2 and 3,
            // pendingIndex 3 passes the first device (position 2) and stops at the second
            // (position 5), so curDeviceIndex = 1 and proIndex = 3 - (5 - 3) = 1. If pendingIndex
            // is at or past the total probe count, nothing is updated.
            if (SettingDataUtil.getPendingIndex() < position) {
                curDeviceIndex = i
                proIndex =
                        DeviceBounded.getDevicesBounded()[i].probeCount - (position - SettingDataUtil.getPendingIndex())
                DeviceBounded.selectDevice(curDeviceIndex)
                // The device number shown is 1-based, so index 0 displays as "1".
                binding.deviceNumber.text=(curDeviceIndex+1).toString()
                val deviceData =
                    DeviceBounded.getDevicesBounded()[curDeviceIndex]
                var name = deviceData.name
                // An empty custom name falls back to a default. Single-probe devices use app_name,
                // or app_name_970 when deviceName is "TP970R", and multi-probe devices use
                // app_name3.
                if (name.isEmpty()){
                    val id = if (deviceData.probeCount<=1){
                        if (deviceData.deviceName=="TP970R") R.string.app_name_970 else R.string.app_name
                    }else{
                        R.string.app_name3
                    }
                    name = binding.root.context.getString(id)
                }
                binding.deviceName.text= OtherUtils.formatName(name)
                refreshBottom()
                // Passes the probe index local to the device, not the global page index.
                TempHistoryUtil.selectHistory(deviceData, proIndex)
                break
            }
        }
    }

    private val proClickListener = object: ProClickListener {
        override fun onAmbientAlarmOnclick(v: View, proItem: ProItem) {
            // Opens the no-refresh window before the flag is written, so a device update arriving
            // meanwhile cannot redraw the page over the toggled state.
            refreshDelay()
            val device = DeviceBounded.getDeviceById(proItem.deviceId)
            if (device != null) {
                when {
                    // alarmFlags holds two entries per probe: proIndex * 2 for the probe alarm
                    // and proIndex * 2 + 1 for the ambient alarm. A proIndex of zero or below uses
                    // the slots of probe 0.
                    proItem.proIndex <= 0 -> device.alarmFlags[1] =
                            if (proItem.isAmbientAlarmOn) 1 else 0
                    else -> {
                        device.alarmFlags[1 + proItem.proIndex * 2] =
                                if (proItem.isAmbientAlarmOn) 1 else 0
                    }
                }
            }
        }

        override fun onMeatOnclick(
            v: View,
            proItem: ProItem
        ) {
            val bundle = Bundle()
            // A negative probe index is treated as probe 0. Meat selections sit in the even slots
            // of meatIndex, so proIndex 0 reads meatIndex[0] and proIndex 2 reads meatIndex[4].
            if (proItem.proIndex < 0) {
                bundle.putInt("proSelect", 0)
                val device = DeviceBounded.getDeviceById(proItem.deviceId)
                if (device != null) {
                    bundle.putInt("meatSelect", device.meatIndex[0])
                }
            } else {
                bundle.putInt("proSelect", proItem.proIndex)
                val device = DeviceBounded.getDeviceById(proItem.deviceId)
                if (device != null) {
                    bundle.putInt(
                        "meatSelect",
                        device.meatIndex[proItem.proIndex * 2]
                    )
                }
            }
            findNavController().navigate(R.id.meat_list, bundle)
        }

        // Unlike the ambient handlers, this does not call refreshDelay(). Example: proIndex 2 sets
        // alarmFlags[4].
        override fun onAlarmOnclick(v: View, proItem: ProItem) {
            val device = DeviceBounded.getDeviceById(proItem.deviceId)
            if (device != null) {
                when {
                    proItem.proIndex <= 0 ->
                        device.alarmFlags[0] =
                                if (proItem.isAlarmOn) 1 else 0
                    else -> device.alarmFlags[proItem.proIndex * 2] =
                            if (proItem.isAlarmOn) 1 else 0
                }
            }
        }

        // The index, value and proItem arguments are ignored. The edit screen receives the
        // fragment's proIndex, which is the probe of the page last processed by calculation().
        override fun ambientSettingChange(
            index: Int,
            value: Int,
            proItem: ProItem
        ) {
            val bundle = Bundle()
            bundle.putInt("proSelect", proIndex)
            findNavController().navigate(R.id.edit_temp0, bundle)
        }

        // A negative probe index is clamped to 0. State 1 requests a recording, state 2 clears the
        // history, and any other state shows the replace dialog.
        override fun onRecordingClick(v: View, proItem: ProItem, state: Int) {
            val proIndex = if (proItem.proIndex<0) 0 else proItem.proIndex
            AppLogger.info("onRecordingClick","start:$state")
            when (state) {
                1 -> main.mainModel.onRecordTempRequest(proItem.deviceId, proIndex)
                2 -> main.mainModel.clearTempHistory(proItem.deviceId, proIndex)
                else -> main.mainModel.showRecordReplaceDialog(proItem.deviceId, proIndex)
            }

        }

        override fun onVibrationOnclick(v: View, proItem: ProItem) {
            val device = DeviceBounded.getDeviceById(proItem.deviceId)
            if (device != null) {
                when {
                    // vibrationFlags uses the same layout as alarmFlags: the even slot for the
                    // probe and the odd slot for ambient.
                    proItem.proIndex <= 0 -> device.vibrationFlags[0] =
                            if (proItem.isVibrationOn) 1 else 0
                    else -> device.vibrationFlags[proItem.proIndex * 2] =
                            if (proItem.isVibrationOn) 1 else 0
                }
            }
        }

        // Example: proIndex 1 writes vibrationFlags[3], the odd slot after that probe's own
        // vibrationFlags[2].
        override fun onAmbientVibrationOnclick(v: View, proItem: ProItem) {
            refreshDelay()
            val device = DeviceBounded.getDeviceById(proItem.deviceId)
            if (device != null) {
                when {
                    proItem.proIndex <= 0 -> device.vibrationFlags[1] =
                            if (proItem.isAmbientVibrationOn) 1 else 0
                    else -> device.vibrationFlags[1 + proItem.proIndex * 2] =
                            if (proItem.isAmbientVibrationOn) 1 else 0
                }
            }
        }

    }

    /**
     * Runs from onViewCreated. The adapter must be created before it is assigned to viewPager near
     * the end, and the page callback is added only inside the delayed timer task.
     */
    fun initViews() {
        main.changeTitleColorToGray()
        editNameDialog = EditNameDialog()
        editNameDialog!!.setListener(object : ConfirmDialogListener {
            override fun allowOnClick() {
                val device = DeviceBounded.getDevicesBounded()[curDeviceIndex]
                // After renaming, the name is read back through getDeviceName so an empty input
                // falls back to the default name. The number badge is shown only while the custom
                // name is empty.
                DeviceBounded.renameDevice(device.deviceId,editNameDialog!!.inputText)
                val  name = DeviceBounded.getDeviceName(binding.root.context,device)
                binding.deviceName.text = OtherUtils.formatName(name)
                binding.deviceNumber.visibility= if (device.name.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun refuseOnClick() {}
        })
        if (arguments != null) {
            // Defaults to 0 when the key is absent. calculation() in the delayed task overwrites
            // it whenever the pending index falls within the total probe count.
            proIndex = requireArguments().getInt("proSelect", 0)
        }
        val preferences = main.getSharedPreferences("temp_pro",Context.MODE_PRIVATE)
        val tipsShowed = preferences.getBoolean("slide_tips_showed",false)
        // && binds tighter than ||. The tips are hidden when there is at most one device whose
        // first entry has at most one probe, so only one page exists, or when they were already
        // dismissed.
        if (DeviceBounded.getDevicesBounded().size<=1&&DeviceBounded.getDevicesBounded()[0].probeCount<=1 || tipsShowed){
            binding.slideTips.visibility = View.GONE
        }else{
            binding.slideTips.visibility = View.VISIBLE
            binding.slideTips.setOnClickListener {
                // A tap cancels the pending auto-hide message 11 and does the same work that
                // message would do after 10 s.
                timerHandler.removeMessages(11)
                preferences.edit().putBoolean("slide_tips_showed", true).apply()
                binding.slideTips.visibility = View.GONE
            }
            timerHandler.sendEmptyMessageDelayed(11, 10000)
        }

        // The adapter is kept in a field, so a recreated view reuses the existing instance.
        if (proAdapter == null) {
            proAdapter = ViewPagerAdapter(main, proClickListener)
        }
        binding.back.setOnClickListener {
            findNavController().navigate(R.id.home_go_back)
        }
        // The hardware back key and the back dispatcher both lead to the same home_go_back
        // destination. The dispatcher callback is tied to viewLifecycleOwner, so it is removed
        // together with the view.
        binding.root.setOnKeyListener { v, keyCode, event ->
            AppLogger.debug("setOnKeyListener", "event-$event   keycode-$keyCode")
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                findNavController().navigate(R.id.home_go_back)
                return@setOnKeyListener true
            }
            false
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object :
                OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                findNavController().navigate(R.id.home_go_back)
            }
        })
        binding.root.setOnClickListener {
            //do nothing ,don't need anything
        }
        binding.editName.setOnClickListener {
            val device = DeviceBounded.getDevicesBounded()[curDeviceIndex]
            showEditNameDialog(device)
        }
        binding.more.setOnClickListener {
            // The menu is toggled first. Status -1 or 0 shows the start label and status 1 or 2
            // shows the stop label. Any other status returns after the toggle, leaving the
            // previous label and icon.
            val v=if (binding.recordMenu.visibility == View.GONE) View.VISIBLE else View.GONE
            binding.recordMenu.visibility=v
            val status = TempHistoryUtil.getItemStatus(DeviceBounded.getDevicesBounded()[curDeviceIndex].deviceId,proIndex)
            val string:Int
            when(status){
                -1, 0->{
                    string = R.string.start_recording
                    binding.trendText.setTextColor(ContextCompat.getColor(requireContext(),R.color.text_gray1))
                    binding.recordIcon.setImageResource(R.mipmap.grap_stop)
                }
                1,2->{
                    string = R.string.stop_recording
                    binding.trendText.setTextColor(ContextCompat.getColor(requireContext(),R.color.always_white))
                    binding.recordIcon.setImageResource(R.mipmap.grap_start)
                }
                else->{
                    return@setOnClickListener
                }
            }
            binding.recordText.text= binding.root.context.getString(string)
        }


        binding.record.setOnClickListener {
            val deviceData = DeviceBounded.getDevicesBounded()[curDeviceIndex]
            val itemStatus =
                TempHistoryUtil.getItemStatus(deviceData.deviceId, proIndex)
            // Statuses other than -1, 0, 1 and 2 do nothing and leave the menu open.
            if (itemStatus==-1||itemStatus==0){
                binding.recordMenu.visibility = View.GONE
                main.mainModel.onRecordTempRequest(deviceData.deviceId,proIndex)
            } else if (itemStatus == 1 || itemStatus == 2) {
                binding.recordMenu.visibility = View.GONE
                main.mainModel.showRecordReplaceDialog(deviceData.deviceId,proIndex)
            }
        }
        binding.recordMenu.setOnClickListener { binding.recordMenu.visibility = View.GONE }
        binding.history.setOnClickListener {
            // Uses the device selected in DeviceBounded rather than curDeviceIndex. The two match
            // once calculation() or the single-device path has called selectDevice. The !! throws
            // if no device is selected.
            val device = DeviceBounded.getCurrentDevice()!!
            TempHistoryUtil.loadDeviceHistory(device.deviceId, proIndex)
            val bundle = Bundle()
            bundle.putInt("proSelect", proIndex)
            findNavController().navigate(R.id.home_go_history, bundle)
        }

        binding.trend.setOnClickListener {
            val device =
                DeviceBounded.getDevicesBounded()[curDeviceIndex]
            // The trend screen opens only for a positive status, so -1 and 0 are ignored.
            if (TempHistoryUtil.getItemStatus(device.deviceId, proIndex) > 0) {
                TempHistoryUtil.setLoading(false)
                val bundle = Bundle()
                bundle.putInt("proSelect", proIndex)
                findNavController().navigate(R.id.go_tp960_trend, bundle)
            }
        }

        binding.viewPager.adapter = proAdapter
        main.setDeviceStateListener("TP960HomeFragment", listener)

        // TimerTask runs on a background thread after 50 ms and switches to the UI thread. If the
        // fragment is detached by then, activity is null and nothing runs.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {

                    binding.viewPager.setCurrentItem(SettingDataUtil.getPendingIndex(), true)
                    calculation()
                    // The number badge appears only when several devices exist and the current one
                    // has no custom name.
                    binding.deviceNumber.visibility = if (
                            DeviceBounded.getDevicesBounded().size>1 &&
                            DeviceBounded.getDevicesBounded()[curDeviceIndex].name.isEmpty()) View.VISIBLE else View.GONE
                    binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                        override fun onPageSelected(position: Int) {
                            AppLogger.info("PageChangeCallback","onPageSelected:$position")
                            val size = DeviceBounded.getDevicesBounded().size
                            // With several devices, the page position is global and is split by
                            // calculation(). Example: probe counts 2 and 3, page 3 gives device 1,
                            // probe 1.
                            if (size>1){
                                SettingDataUtil.setPendingIndex(position)
                                calculation()
                                val name = DeviceBounded.getDevicesBounded()[curDeviceIndex].name
                                binding.deviceNumber.visibility= if (name.isEmpty()) View.VISIBLE else View.GONE
                                AppLogger.info("PageChangeCallback","proIndex:$proIndex")
                            }else{
                                // With one device, the page position is the probe index itself,
                                // and device 0 is selected each time.
                                SettingDataUtil.setPendingIndex(position)
                                proIndex = position
                                DeviceBounded.selectDevice(0)
                                val deviceData = DeviceBounded.getCurrentDevice()!!
                                TempHistoryUtil.selectHistory(deviceData, proIndex)
                                binding.deviceNumber.visibility=View.GONE
                            }
                        }
                    })
                }
            }
        }, 50)
    }

    /**
     * The dialog is created in initViews. If that has not run yet, the safe calls make this do
     * nothing.
     */
    fun showEditNameDialog(deviceData: DeviceData) {
        editNameDialog?.setName(deviceData.name)
        editNameDialog?.show(main.supportFragmentManager, "EditNameDialog")
    }

}
