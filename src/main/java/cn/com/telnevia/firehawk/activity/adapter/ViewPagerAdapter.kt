/*
 * Builds the pages of a RecyclerView, one per probe of each bound device, from DeviceBounded data
 * turned into ProItem records. update() rebuilds the item list and the ambient wheel value lists,
 * then calls notifyDataSetChanged, which leads to onBindViewHolder and refreshUI for each holder.
 * refreshUI sets visibility, colours, texts and icons from the item, and attaches click and wheel
 * listeners. User actions change the bound ProItem and are passed on to the ProClickListener. The
 * fields lowTemp, highTemp, scrolling and isAnimating, and one Handler that blinks the record
 * button, are shared by every page.
 */
package cn.com.telnevia.firehawk.activity.adapter

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ble.ScanConfig
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.activity.widget.wheel.WheelView
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.ProItem
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.data.TempHistoryUtil
import cn.com.telnevia.firehawk.databinding.LayoutTp960ProItemBinding
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.myutils.ImageStore
import cn.com.telnevia.firehawk.myutils.TempConverter
import prolistener.ProClickListener
import wheel.OnWheelScrollListener
import wheel.WheelArrayAdapter

class ViewPagerAdapter(private val mainActivity: MainActivity, private val listener: ProClickListener): RecyclerView.Adapter<ViewPagerAdapter.ViewHolder>() {

    /**
     * Rebuilt wholesale by update(); positions passed to refreshUI index into it, and each ProItem
     * here is the object the click handlers change.
     */
    val items = ArrayList<ProItem>()
    /**
     * Wheel labels as decimal strings; entry i is value i in Celsius or i+32 in Fahrenheit, so one
     * list serves both index lookup and parsing back with toInt().
     */
    private val lowStrList = ArrayList<String>()
    private val highStrList = ArrayList<String>()
    /**
     * Ambient bounds in display units, rewritten by each refreshUI from the item it binds and by
     * the wheel handlers; one pair serves every page, so they hold whichever item was bound or
     * scrolled last.
     */
    var lowTemp = 0
    var highTemp = 0
    /**
     * True from wheel scroll start to finish; update() is skipped meanwhile so a data refresh does
     * not rebuild the list under a drag.
     */
    var scrolling = false
    /**
     * Set when a page in recording state 2 starts blinking; clearing it ends the blink loop at its
     * next message, since both handler branches return early.
     */
    var isAnimating = false
    private var currentData: ProItem? = null
    /**
     * Message 0 fades the button out over 500 ms and schedules message 1 after 500 ms, which fades
     * it in and schedules 0 again, so one cycle lasts a second; the button travels in msg.obj.
     * myLooper()!! requires construction on a thread with a Looper and throws otherwise.
     */
    private val blinkHandler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    if (!isAnimating)
                        return
                    AppLogger.debug("blinkHandler", "msg:" + msg.what)
                    val fade = AlphaAnimation(1f, 0f)
                    fade.duration = 500
                    val button = msg.obj as ImageButton
                    button.startAnimation(fade)
                    val next = Message()
                    next.what = 1
                    next.obj = msg.obj
                    sendMessageDelayed(next, 500)
                }
                1 -> {
                    if (!isAnimating)
                        return
                    AppLogger.debug("blinkHandler", "msg:" + msg.what)
                    val fade = AlphaAnimation(0f, 1f)
                    fade.duration = 500
                    val button = msg.obj as ImageButton
                    button.startAnimation(fade)
                    val next = Message()
                    next.what = 0
                    next.obj = msg.obj
                    sendMessageDelayed(next, 500)
                }
            }
        }
    }

    /**
     * Runs after blinkHandler is set, because Kotlin runs property initialisers and init blocks in
     * declaration order, and update() uses the handler.
     */
    init {
        update()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var binding: LayoutTp960ProItemBinding = LayoutTp960ProItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    /**
     * Maps a level to one of four icons in quarter steps, e.g. 60 falls in 50 until 75 and gives
     * battery_2_icon; 75 and above, and also any negative value, reach the else branch.
     */
    private fun getBatteryIcon(power: Int): Int {
        when (power) {
            in 0 until 25 -> return R.mipmap.battery_0_icon
            in 25 until 50 -> return R.mipmap.battery_1_icon
            in 50 until 75 -> return R.mipmap.battery_2_icon
            else -> return R.mipmap.battery_3_icon
        }
    }

    @SuppressLint("SetTextI18n")
    private fun refreshUI(mBinding: LayoutTp960ProItemBinding, position: Int) {
        // currentData is an adapter field overwritten by every bind, so the listeners below
        // capture the local proItem instead; a click then acts on the item this holder was bound
        // to.
        currentData = items[position]
        AppLogger.debug("refreshUI-pro", "curData:" + currentData)
        val proItem = currentData!!

        val mSetting = SettingDataUtil.getSetting()
        val isCelsius = mSetting.isCelsius
    //Connected state layout
        val connectedViews = arrayListOf(
            mBinding.ivConnected,
            mBinding.ivBattery//power icon

        )
        val disconnectedViews = arrayListOf(
            mBinding.ivSecondaryConnected,
            mBinding.ivSecondaryBattery//Secondary battery
        )
        //board Layout
        val dialViews = arrayListOf(
            mBinding.ivDial1,
            mBinding.ivDial2,
            mBinding.ivDial3
        )
        //Disconnect State Layout
        val otherDialViews = arrayListOf(
            mBinding.ivOtherDial1,
            mBinding.ivOtherDial2,
            mBinding.ivOtherDial3

        )
        //Labels tinted by connection state
        val stateLabels=arrayListOf(
            mBinding.tvTitle,
            mBinding.tvCurrentTemp,//Current temperature
            mBinding.tvCurrentTempUnit,
            mBinding.tvTargetTempLabel,//Temperature Target label
            mBinding.tvTargetTemp,//Temperature Target label value
            mBinding.tvTargetTempUnit,
            mBinding.tvTimeLeft,//timeLeft
            mBinding.tvTimeLabel,//Time label

            mBinding.tvProbeLabel,//Probe label
            mBinding.tvProbeTitle,//Probe label
            mBinding.tvProbeSubLabel,
            mBinding.tvProbeTemp,//Probe temperature

            mBinding.tvProbeTempUnit//Probe Unit

        )
        // Connected in temperature mode shows the battery and connection icons and hides the dial;
        // connected otherwise swaps them; disconnected hides both status icon sets and shows both
        // dial sets.
        if (currentData!!.isConnected) {
            if (currentData!!.isTemperatureMode) {
                connectedViews.forEach { item -> item.visibility = View.VISIBLE }
                dialViews.forEach { item -> item.visibility = View.INVISIBLE }
                mBinding.ivBattery.setImageResource(getBatteryIcon(currentData!!.batteryLevel()))
            } else {
                connectedViews.forEach { item -> item.visibility = View.INVISIBLE }
                dialViews.forEach { item -> item.visibility = View.VISIBLE }
            }
            disconnectedViews.forEach { item -> item.visibility = View.VISIBLE }
            otherDialViews.forEach { item -> item.visibility = View.INVISIBLE }

        } else {

            connectedViews.forEach { item -> item.visibility = View.INVISIBLE }
            disconnectedViews.forEach { item -> item.visibility = View.INVISIBLE }
            dialViews.forEach { item -> item.visibility = View.VISIBLE }
            otherDialViews.forEach { item -> item.visibility = View.VISIBLE }

            //Reset temperature progress
            mBinding.tempProgress.progress=0

            //Clear current temperature
            mBinding.tvCurrentTemp.text="--"
        }
        // Holders are recycled, so each view set here is set in both branches; switches and wheels
        // are disabled while disconnected, which is why the click handlers below only need the
        // connected icons.
        if (currentData!!.isConnected){
            ContextCompat.getColor(mBinding.root.context, R.color.new_pro_text_color).let { color ->
                stateLabels.forEach { v->
                    v.setTextColor(color)
                }
                mBinding.tvEtl.setTextColor(ContextCompat.getColor(mBinding.root.context, R.color.etl_text_color))
                mBinding.vDivider.setBackgroundColor(color)
            }
            mBinding.ivTimeLeft.setImageResource(R.mipmap.new_time_left)
            mBinding.ivAlarm1.setImageResource(R.mipmap.home_alarm)
            mBinding.ivAlarm2.setImageResource(R.mipmap.home_alarm)
            mBinding.ivVibration1.setImageResource(R.mipmap.home_vibration)
            mBinding.ivVibration2.setImageResource(R.mipmap.home_vibration)
            mBinding.ivAlarmSwitch.setEnabled(true)
            mBinding.ivVibrationSwitch.setEnabled(true)
            mBinding.ivAmbientAlarmSwitch.setEnabled(true)
            mBinding.ivAmbientVibrationSwitch.setEnabled(true)
            mBinding.ibRecordToggle.setEnabled(true)
            mBinding.ibRecord.setEnabled(true)
            mBinding.wvLowTemp.setEnabled(true)
            mBinding.wvHighTemp.setEnabled(true)

        }else{
            ContextCompat.getColor(mBinding.root.context, R.color.disconnect_text_color).let { color ->
            stateLabels.forEach { v->
                v.setTextColor(color)
                }
                mBinding.tvEtl.setTextColor(color)
                mBinding.vDivider.setBackgroundColor(color)
            }

            mBinding.ivTimeLeft.setImageResource(R.mipmap.disconnect_new_time_left)
            mBinding.ivAlarm1.setImageResource(R.mipmap.home_disconnec_alarm)
            mBinding.ivAlarm2.setImageResource(R.mipmap.home_disconnec_alarm)
            mBinding.ivVibration1.setImageResource(R.mipmap.home_disconnect_vibration)
            mBinding.ivVibration2.setImageResource(R.mipmap.home_disconnect_vibration)
            mBinding.ivAlarmSwitch.setEnabled(false)
            mBinding.ivVibrationSwitch.setEnabled(false)
            mBinding.ivAmbientAlarmSwitch.setEnabled(false)
            mBinding.ivAmbientVibrationSwitch.setEnabled(false)
            mBinding.ibRecordToggle.setEnabled(false)
            mBinding.ibRecord.setEnabled(false)
            mBinding.wvLowTemp.setEnabled(false)
            mBinding.wvHighTemp.setEnabled(false)
        }
        //device type icon
        val deviceType=currentData!!.proIndex

     // proIndex is the probe slot (0 or 1) for multi-probe devices and a negative code for
     // single-probe ones (see buildDeviceItems): -2 and -5 share one box icon, -3 has its own,
     // other negatives use a default and any non-negative slot another.
     if (deviceType<0){
         when(deviceType){
             -2,-5->mBinding.ivBox.setImageResource(R.mipmap.i61_box)
             -3->mBinding.ivBox.setImageResource(R.mipmap.tp970_box)
             else->mBinding.ivBox.setImageResource(R.mipmap.tp960_box)
         }

     }else{
         mBinding.ivBox.setImageResource(R.mipmap.tp962_box)

     }

        // Only codes -4 and -5 pick the white variant.
        mBinding.ivProColor.setImageResource(
            if (deviceType==-4
                ||deviceType==-5){
                R.mipmap.tp962pro_white
            }else{
                R.mipmap.tp962pro_black
            }
        )

        if (currentData!!.isConnected){
            mBinding.ivSecondaryBattery.visibility=View.VISIBLE
            mBinding.ivSecondaryBattery.setImageResource(getBatteryIcon(currentData!!.batteryLevel()))

        }else{
            mBinding.ivSecondaryBattery.visibility=View.INVISIBLE
        }
        //type Layout visibility
        if (deviceType in -10..-1 ) {
            mBinding.layoutType.visibility=View.GONE
        }else if (deviceType==0) {
            // Slot 0 is labelled black and slot 1 white; any value outside -10..1 leaves
            // layoutType as an earlier bind of this holder set it.
            mBinding.layoutType.visibility = View.VISIBLE
            mBinding.tvType.text=mBinding.root.context.getString(R.string.pro_black)
            mBinding.vTypeColor.setBackgroundResource(R.drawable.round_always_black)
        }else if(deviceType==1){
            mBinding.layoutType.visibility = View.VISIBLE
            mBinding.tvType.text=mBinding.root.context.getString(R.string.pro_white)
            mBinding.vTypeColor.setBackgroundResource(R.drawable.round_always_white)
        }

        //Meat icon
        if (currentData!!.meatIndex() < 10) {
            // Indices below 10 index the built-in icon list; from 10 up a user photo named meat1,
            // meat2 and so on is used, so index 10 loads meat1. A missing URI or a thrown
            // exception falls back to the meat9 resource.
            mBinding.ivMeat.setImageDrawable(mSetting.meatIcons[currentData!!.meatIndex()])
        } else {
            var iconName = "meat${currentData!!.meatIndex() - 9}"
            var context = mBinding.root.context
            val imageUri = ImageStore.getCroppedPhotoUri(context, iconName)
            if (imageUri != null) {
                try {
                    // A null stream or undecodable data yields a null bitmap that is passed on as
                    // is; only thrown exceptions reach the fallback.
                    val bitmap = mainActivity.contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it) }
                    mBinding.ivMeat.setImageBitmap(bitmap)
                } catch (e: Exception) {
                    mBinding.ivMeat.setImageResource(R.mipmap.meat9)
                    e.printStackTrace()
                }
            } else {
                mBinding.ivMeat.setImageResource(R.mipmap.meat9)
            }
        }

        //name
        var preName = currentData!!.presetName()
        // Both an empty name and the placeholder "--" count as no preset.
        if (preName.isEmpty() || preName == "--") {
            mBinding.tvPresetName.text = mBinding.root.context.getString(R.string.no_preset)
        } else {
            mBinding.tvPresetName.text = preName
        }

        //level
        var rare = currentData!!.presetIndex()
        if (rare >= 0) {
            var index = rare
            // Meat index 6 reads its level names two slots further on, so preset 1 shows
            // donenessNames[3]. A negative preset index hides the level.
            if (currentData!!.meatIndex() == 6) {
                index += 2
            }
            mBinding.tvLevel.text = mSetting.donenessNames[index]
            mBinding.tvLevel.visibility = View.VISIBLE
        } else {
            mBinding.tvLevel.visibility = View.GONE
        }

        var unit = if (isCelsius) "℃" else "℉"
        mBinding.tvCurrentTempUnit.text = unit
        mBinding.tvTargetTempUnit.text = unit
        mBinding.tvProbeTempUnit.text=unit
        var targetTemps = currentData!!.targetTemps()
        // Only the first target is shown; buildDeviceItems puts at most one in the list.
        if (targetTemps.size > 0) {
            mBinding.tvTargetTemp.text = TempConverter.formatTemp(targetTemps[0],isCelsius)
        } else {
            mBinding.tvTargetTemp.text = "--"
        }

        var timeLeft = currentData!!.remainingSeconds()
        var timeShow: String
        // Minutes and seconds are not zero-padded: 45 shows 45S, 125 shows 2M:5S, 3725 shows
        // 1H:2M:5S; zero or negative shows the placeholder.
        if (timeLeft > 0) {
            if (timeLeft < 60) {
                timeShow = "${timeLeft % 60}S"
            } else if (timeLeft < 60 * 60) {
                timeShow = "${timeLeft / 60}M:${timeLeft % 60}S"
            } else {
                timeShow = "${timeLeft / (60 * 60)}H:${(timeLeft % (60 * 60)) / 60}M:${timeLeft % 60}S"
            }
            mBinding.tvTimeLeft.text = timeShow

        } else {
            mBinding.tvTimeLeft.text = "--H:--M:--S"
        }
     // Set on every bind, connected or not.
     mBinding.tempProgress.hasTarget=targetTemps.size>0

        var curTemp = currentData!!.currentTemp()
        // A reading at or below -300 is treated as no reading, as is any item that is disconnected
        // or not in temperature mode.
        if (curTemp > -300 && currentData!!.isConnected && currentData!!.isTemperatureMode) {
            var curValue = TempConverter.toDisplayTemp(curTemp, isCelsius)

            // The bar's top is the target times 10/9, so reaching the target fills 90%; e.g.
            // target 90 gives top 100 and a current 45 gives 45. With no target the top is 100
            // degrees Celsius in the display unit.
            var maxValue = if (targetTemps.size > 0) {
                TempConverter.toDisplayTemp(
                    targetTemps[0],
                    isCelsius
                ) * 10 / 9
            } else {
                TempConverter.toDisplayTemp(100.0, isCelsius)
            }

            var progress = curValue * 100 / maxValue
            // Clamps to 0..100 so readings above the top or below zero stay on the bar.
            progress = if (progress <= 100) progress else 100
            progress = if (progress < 0) 0 else progress

            var curTempStr = TempConverter.formatTemp(curTemp, isCelsius)
            mBinding.tempProgress.progress = progress
            mBinding.tvCurrentTemp.text = curTempStr

        } else {
            mBinding.tempProgress.progress = 0
            mBinding.tvCurrentTemp.text = "--"
        }
        // Disconnected pages use a separate on/off icon pair but still show the stored flags.
        if (currentData!!.isConnected) {
            mBinding.ivAlarmSwitch.setImageResource(if (currentData!!.isAlarmOn) R.mipmap.setting_on else R.mipmap.setting_off)
            mBinding.ivVibrationSwitch.setImageResource(if (currentData!!.isVibrationOn) R.mipmap.setting_on else R.mipmap.setting_off)
        } else {
            mBinding.ivAlarmSwitch.setImageResource(if (currentData!!.isAlarmOn) R.mipmap.discconnect_on else R.mipmap.disconnect_off)
            mBinding.ivVibrationSwitch.setImageResource(if (currentData!!.isVibrationOn) R.mipmap.discconnect_on else R.mipmap.disconnect_off)
        }
        mBinding.layoutMeat.setOnClickListener {
            meatOnClick(proItem, it)
        }
        mBinding.ivAlarmSwitch.setOnClickListener {
            alarmOnClick(proItem, mBinding, it)
        }
        mBinding.ivVibrationSwitch.setOnClickListener {
            vibrationOnClick(proItem, mBinding, it)
        }
        mBinding.ibRecordToggle.setOnClickListener {
            recordingToggleClick(proItem, it)
        }
        mBinding.ibRecord.setOnClickListener {
            recordingClick(proItem, it)
        }
        //Ambient Adjustment
        var lowAdapter = WheelArrayAdapter(mBinding.root.context, lowStrList.toTypedArray())
        lowAdapter.setTextSize(14)
        lowAdapter.setTextColor(mBinding.root.context.getColor(R.color.black))
        lowAdapter.setItemHeight(25)
        // Both wheels are rebuilt from the current string lists on each bind, so a unit change
        // picked up by update() changes their range.
        mBinding.wvLowTemp.viewAdapter = lowAdapter
        // A holder is bound again and again: only this bind's item may hear the wheels.
        mBinding.wvLowTemp.clearScrollingListeners()
        // On release the chosen low is kept only if below the shared highTemp; otherwise the wheel
        // snaps one step under the high wheel's position. E.g. in Celsius with high 150, releasing
        // at 160 moves low to item 149 and sets lowTemp 149. The listener then gets the resulting
        // pair and scrolling is cleared so update() can run again.
        mBinding.wvLowTemp.addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingFinished(wheel: WheelView) {
                val lowTemp = lowStrList[wheel.currentItem].toInt()
                if (lowTemp >= highTemp) {
                    mBinding.wvLowTemp.setCurrentItem(mBinding.wvHighTemp.currentItem - 1, true)
                    this@ViewPagerAdapter.lowTemp =
                        lowStrList[mBinding.wvHighTemp.currentItem - 1].toInt()
                } else {
                    this@ViewPagerAdapter.lowTemp = lowTemp
                }
                listener.ambientSettingChange(this@ViewPagerAdapter.lowTemp, highTemp, proItem)
                scrolling = false
            }

            // From here until onScrollingFinished, update() does nothing.
            override fun onScrollingStarted(wheel: WheelView?) {
                scrolling = true

            }

        })
        // Probe temperature shows only when connected in temperature mode.
        if (currentData!!.isConnected && currentData!!.isTemperatureMode) {
            mBinding.tvProbeTemp.text = TempConverter.formatTemp(currentData!!.probeTemp(),isCelsius)

        } else {
            mBinding.tvProbeTemp.text = "--"
        }
        mBinding.ivExtraIcon.visibility = View.INVISIBLE
        mBinding.ivExtraTimeIcon.visibility = View.INVISIBLE

        //Ambient Adjustment
        var highAdapter = WheelArrayAdapter(mBinding.root.context, lowStrList.toTypedArray())
        highAdapter.setTextSize(14)
        highAdapter.setTextColor(mBinding.root.context.getColor(R.color.black))
        highAdapter.setItemHeight(25)
        mBinding.wvHighTemp.viewAdapter = highAdapter
        // As with the low wheel, old listeners are removed so a recycled holder reports only for
        // this bind's item.
        mBinding.wvHighTemp.clearScrollingListeners()
        // Mirror of the low wheel: a high at or below lowTemp snaps one step above the low wheel's
        // position, e.g. in Celsius with low 20, releasing at 15 gives item 21 and highTemp 21.
        mBinding.wvHighTemp.addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingFinished(wheel: WheelView) {
                val highTemp =
                    highStrList[wheel.currentItem].toInt()
                if (highTemp <= lowTemp) {
                    mBinding.wvHighTemp.setCurrentItem(mBinding.wvLowTemp.currentItem + 1, true)
                    this@ViewPagerAdapter.highTemp =
                        highStrList[mBinding.wvLowTemp.currentItem + 1].toInt()
                } else {
                    this@ViewPagerAdapter.highTemp = highTemp
                }
                listener.ambientSettingChange(lowTemp, this@ViewPagerAdapter.highTemp, proItem)
                scrolling = false
            }

            override fun onScrollingStarted(wheel: WheelView?) {
                scrolling = true
            }

        })
        // Entries 0 and 1 are read, so each item needs at least two ambient values. Celsius rounds
        // outward, low down and high up, e.g. 20.4 and 149.2 give 20 and 150; the item index
        // equals the value because that list starts at 0.
        var ambientSettings = currentData!!.ambientTempSettings()
        if (isCelsius) {
            lowTemp = TempConverter.floorToInt(ambientSettings[0] )
            highTemp = TempConverter.ceilToInt(ambientSettings[1])
            mBinding.wvLowTemp.setCurrentItem(lowTemp, false)
            mBinding.wvHighTemp.setCurrentItem(highTemp, false)
            mBinding.tvAmbientLow.text = TempConverter.formatTemp(ambientSettings[0], true)
            mBinding.tvAmbientHigh.text = TempConverter.formatTemp(ambientSettings[1], true)
        } else {
            // The Fahrenheit list starts at 32, so the item index is value minus 32, e.g. 100 °C
            // gives 212 and item 180. The labels get the unconverted values together with the unit
            // flag.
            lowTemp = TempConverter.toFahrenheit(ambientSettings[0])
            highTemp = TempConverter.toFahrenheit(ambientSettings[1])
            mBinding.wvLowTemp.setCurrentItem(lowTemp - 32, false)
            mBinding.wvHighTemp.setCurrentItem(highTemp - 32, false)
            mBinding.tvAmbientLow.text = TempConverter.formatTemp(ambientSettings[0], false)
            mBinding.tvAmbientHigh.text = TempConverter.formatTemp(ambientSettings[1], false)
        }

        if (currentData!!.isConnected)
        {
            mBinding.ivAmbientAlarmSwitch.setImageResource(if (currentData!!.isAmbientAlarmOn) R.mipmap.setting_on else R.mipmap.setting_off)
            mBinding.ivAmbientVibrationSwitch.setImageResource(if (currentData!!.isAmbientVibrationOn) R.mipmap.setting_on else R.mipmap.setting_off)
        }else
        {
            mBinding.ivAmbientAlarmSwitch.setImageResource(if (currentData!!.isAmbientAlarmOn) R.mipmap.discconnect_on else R.mipmap.disconnect_off)
            mBinding.ivAmbientVibrationSwitch.setImageResource(if (currentData!!.isAmbientVibrationOn) R.mipmap.discconnect_on else R.mipmap.disconnect_off)
        }
        // Overwritten just below for states -1 to 2; this line alone sets the toggle icon for any
        // other state.
        mBinding.ibRecordToggle.setImageResource(if (currentData!!.recordingState() > 0) R.mipmap.grap_start else R.mipmap.grap_stop)

    //Recording state
        when (currentData!!.recordingState())
        {
            -1,0->{
                // Stopped: cancels pending blink messages, clears the shared flag and hides the
                // record button by making it fully transparent.
                blinkHandler.removeMessages(0)
                blinkHandler.removeMessages(1)
                isAnimating=false
                mBinding.ibRecordToggle.setImageResource(R.mipmap.grap_stop)
                mBinding.ibRecord.clearAnimation()
                mBinding.ibRecord.alpha=0f
            }
            // Recording without blinking: the record button is fully opaque and any blink loop is
            // stopped.
            1->{
                blinkHandler.removeMessages(0)
                blinkHandler.removeMessages(1)
                isAnimating=false
                mBinding.ibRecordToggle.setImageResource(R.mipmap.grap_start)
                mBinding.ibRecord.clearAnimation()
                mBinding.ibRecord.alpha=1f

            }
            // Starts the loop only when isAnimating is false; the flag is adapter-wide, so at most
            // one blink loop runs at a time.
            2->{
                mBinding.ibRecordToggle.setImageResource(R.mipmap.grap_start)
                if (!isAnimating) {
                    mBinding.ibRecord.clearAnimation()
                    mBinding.ibRecord.alpha = 1f
                    isAnimating = true
                    val mMsg = Message()
                    mMsg.what = 0
                    mMsg.obj = mBinding.ibRecord
                    blinkHandler.sendMessage(mMsg)
                }

            }
        }



        mBinding.ivAmbientAlarmSwitch.setOnClickListener {
            ambientOnClick(proItem, mBinding, it)
        }
        mBinding.ivAmbientVibrationSwitch.setOnClickListener {
            ambientVibrationOnClick(proItem, mBinding, it)
        }
        // The typeface is loaded from assets on every bind.
        val digiFont = Typeface.createFromAsset(mBinding.root.context.assets, "fonts/DS-DIGI-1.ttf")
        mBinding.tvCurrentTemp.typeface = digiFont
        mBinding.tvTargetTemp.typeface = digiFont
        mBinding.tvProbeTemp.typeface = digiFont
        //Ambient Temp
        mBinding.layoutAmbientTemp.setOnClickListener {
            // Taps on these three areas report 0 for both bounds, unlike the wheels, which report
            // the chosen values.
            listener.ambientSettingChange(0,0,proItem)
        }
        mBinding.layoutAmbientSetting.setOnClickListener {
            listener.ambientSettingChange(0,0,proItem)
        }
        mBinding.layoutProbeSetting.setOnClickListener {
            listener.ambientSettingChange(0,0,proItem)
        }

    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        refreshUI(holder.binding, position)
    }

    inner class ViewHolder(val binding: LayoutTp960ProItemBinding) : RecyclerView.ViewHolder(binding.root)

    @SuppressLint("NotifyDataSetChanged")
    fun update() {
        /**
         * Skipped entirely while a wheel is dragged; a call made then is dropped, not queued.
         */
        if (!scrolling) {
            items.clear()
            items.addAll(buildDeviceItems())
            var mSetting = SettingDataUtil.getSetting()
            var isCelsius = mSetting.isCelsius
            lowStrList.clear()
            highStrList.clear()
            if (isCelsius) {
                // Celsius offers 0..300 (301 entries) and Fahrenheit 32..572 (541 entries), the
                // same span converted, since 300 °C is 572 °F.
                for (i in 0..300) {
                    lowStrList.add("$i")
                    highStrList.add("$i")
                }
            } else {
                for (i in 32..572) {
                    lowStrList.add("$i")
                    highStrList.add("$i")
                }

            }

            // Stops any blink loop and clears the flag so the rebind below restarts blinking for a
            // page still in state 2.
            blinkHandler.removeMessages(0)
            blinkHandler.removeMessages(1)
            isAnimating = false
            notifyDataSetChanged()
        }
    }

    /**
     * Devices with more than one probe give two items, probe i reading per-slot arrays at i*2 for
     * its own value and i*2+1 for the paired ambient or second value, and per-probe arrays at i;
     * others give one item from slots 0 and 1. The device's position in the bound list is passed
     * as the second ProItem argument.
     */
    private fun buildDeviceItems(): ArrayList<ProItem> {
        val items = ArrayList<ProItem>()
        val devices = DeviceBounded.getDevicesBounded()
        devices.forEachIndexed { index, device ->
            AppLogger.debug("ViewPagerAdapter", "device:$device")
            if (device.probeCount > 1) {
                for (i in 0 until 2) {
                    var targetTemps = ArrayList<Double>()
                    device.meatTempSetting[i*2].split("_")[0].let {
                        if (it.isNotEmpty() && it != "--") {
                            targetTemps.add(it.toDouble())
                        }
                    }
                    var ambientSettings = ArrayList<Double>()
                    // Every numeric field becomes an ambient value, e.g. "20_150" gives [20.0,
                    // 150.0]; refreshUI reads two.
                    device.meatTempSetting[i*2+1].split("_").forEach {
                        if (it.isNotEmpty() && it != "--") {
                            ambientSettings.add(it.toDouble())
                        }
                    }
                    // The remaining timer is timerSet minus timerCounts for the slot; the
                    // recording state comes from TempHistoryUtil, keyed by device id and probe
                    // number.
                    items.add(
                        ProItem(
                            device.deviceId,
                            index,
                            i,
                            device.isEnabled,
                            device.probeStates[i] == 1,
                            device.proBattery[i],
                            device.deviceType,
                            device.meatIndex[i*2],
                            device.meatNames[i*2],
                            device.meatRareIndex[i*2],
                            device.isCooking,
                            device.deviceTemps[i*2],
                            device.deviceTemps[i*2+1],
                            targetTemps,
                            ambientSettings,
                            device.leftTime[i],
                            device.timerSet[i*2] - device.timerCounts[i*2],
                            device.alarmFlags[i*2] == 1,
                            device.vibrationFlags[i*2] == 1,
                            device.alarmFlags[i*2+1] == 1,
                            device.vibrationFlags[i*2+1] == 1,
                            TempHistoryUtil.getItemStatus(device.deviceId, i)
                        )
                    )
                }
            } else {
                var targetTemps = ArrayList<Double>()
                device.meatTempSetting[0].split("_")[0].let {
                    if (it.isNotEmpty() && it != "--") {
                        targetTemps.add(it.toDouble())
                    }
                }
                var ambientSettings = ArrayList<Double>()
                device.meatTempSetting[1].split("_").forEach {
                    if (it.isNotEmpty() && it != "--") {
                        ambientSettings.add(it.toDouble())
                    }
                }
                // Single-probe items carry a negative code: -1 unless the name equals entry 6, 7,
                // 8 or 9 of ScanConfig.getCommonNames(), which give -2 to -5; refreshUI picks
                // icons from this code.
                var actualIndex=-1
                when(device.deviceName){
                    ScanConfig.getCommonNames()[6]->{
                        actualIndex=-2
                    }
                    ScanConfig.getCommonNames()[7]->{
                        actualIndex=-3
                    }
                    ScanConfig.getCommonNames()[8]->{
                        actualIndex=-4
                    }
                    ScanConfig.getCommonNames()[9]->{
                        actualIndex=-5
                    }
                }
                items.add(
                    ProItem(
                        device.deviceId,
                        index,
                        actualIndex,
                        device.isEnabled,
                        device.probeStates[0] == 1,
                        device.proBattery[0],
                        device.deviceType,
                        device.meatIndex[0],
                        device.meatNames[0],
                        device.meatRareIndex[0],
                        device.isCooking,
                        device.deviceTemps[0],
                        device.deviceTemps[1],
                        targetTemps,
                        ambientSettings,
                        device.leftTime[0],
                        device.timerSet[0] - device.timerCounts[0],
                        device.alarmFlags[0] == 1,
                        device.vibrationFlags[0] == 1,
                        device.alarmFlags[1] == 1,
                        device.vibrationFlags[1] == 1,
                        TempHistoryUtil.getItemStatus(device.deviceId, 0)
                    )
                )
            }
        }
        return items
    }

    private fun meatOnClick(proItem: ProItem,v: View) {
        this.listener.onMeatOnclick(v, proItem)

    }

    /**
     * Flips the flag on the bound item and redraws with the connected icon pair, which fits
     * because the switch is disabled while disconnected; the listener is told after the local
     * change.
     */
    private fun alarmOnClick(currentData: ProItem, mBinding: LayoutTp960ProItemBinding, v: View) {
        currentData.isAlarmOn = !currentData.isAlarmOn
        mBinding.ivAlarmSwitch.setImageResource(if (currentData.isAlarmOn) R.mipmap.setting_on else R.mipmap.setting_off)

        listener.onAlarmOnclick(v, currentData)

    }

    /**
     * Same pattern as alarmOnClick, for the vibration flag.
     */
    private fun vibrationOnClick(currentData: ProItem, mBinding: LayoutTp960ProItemBinding, v: View) {
        currentData.isVibrationOn = !currentData.isVibrationOn
        mBinding.ivVibrationSwitch.setImageResource(if (currentData.isVibrationOn) R.mipmap.setting_on else R.mipmap.setting_off)

        listener.onVibrationOnclick(v, currentData)

    }

    /**
     * Same pattern as alarmOnClick, for the ambient alarm flag.
     */
    private fun ambientOnClick(currentData: ProItem, mBinding: LayoutTp960ProItemBinding, v: View) {
        currentData.isAmbientAlarmOn = !currentData.isAmbientAlarmOn
        mBinding.ivAmbientAlarmSwitch.setImageResource(if (currentData.isAmbientAlarmOn) R.mipmap.setting_on else R.mipmap.setting_off)
        listener.onAmbientAlarmOnclick(v, currentData)

    }
    /**
     * Same pattern as alarmOnClick, for the ambient vibration flag.
     */
    private fun ambientVibrationOnClick(currentData: ProItem, mBinding: LayoutTp960ProItemBinding, v: View) {
        currentData.isAmbientVibrationOn = !currentData.isAmbientVibrationOn
        mBinding.ivAmbientVibrationSwitch.setImageResource(if (currentData.isAmbientVibrationOn) R.mipmap.setting_on else R.mipmap.setting_off)
        listener.onAmbientVibrationOnclick(v, currentData)

    }

    /**
     * Only switches between 1 and 2, solid and blinking in refreshUI; other states are ignored.
     * Nothing is redrawn here, so the button changes on the next bind.
     */
    private fun recordingClick(currentData: ProItem, v: View) {
        when (currentData.recordingState()){
            1->{
                currentData.setRecordingState(2)
                listener.onRecordingClick(v,currentData,2)
            }
            2->{
                currentData.setRecordingState(1)
                listener.onRecordingClick(v,currentData,1)
            }

        }

    }
    /**
     * States 1 and 2 become 0; any other, including -1, becomes 1. As with recordingClick, the
     * page changes on the next bind.
     */
    private fun recordingToggleClick(currentData: ProItem, v: View) {
        val newState=if (currentData.recordingState() == 1
            ||currentData.recordingState()==2) {
            0
        }else{
            1
        }
        currentData.setRecordingState(newState)
        listener.onRecordingClick(v,currentData,newState)

    }

}
