/*
 * setDeviceName must come before setAlarm or setPreAlarm, because those read the stored name as
 * the title at that moment. Both build the text the same way: the tip, a new line, the alarm text
 * (or nothing when it is null), a space, and the current temperature in the unit the settings
 * hold.
 */
package cn.com.telnevia.firehawk.activity.dialog

import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.app.AppContext
import cn.com.telnevia.firehawk.data.AlarmData
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.myutils.TempConverter

/** A probe reached its target (setAlarm) or is close to it (setPreAlarm). */
class Tp96xProDialog : Tp96xAlarmDialog() {
    private var deviceName: CharSequence = ""

    fun setDeviceName(name: CharSequence) {
        deviceName = name
    }

    fun setAlarm(alarm: AlarmData) = setTexts(deviceName, text(R.string.over_temp_tips0, alarm))

    fun setPreAlarm(alarm: AlarmData) = setTexts(deviceName, text(R.string.over_pre_temp_tips, alarm))

    private fun text(tips: Int, alarm: AlarmData): String {
        val temp = TempConverter.formatTempWithUnit(alarm.curTemp, SettingDataUtil.getSetting().isCelsius)
        return AppContext.instance.getString(tips) + "\n" + (alarm.alarmText ?: "") + " " + temp
    }
}
