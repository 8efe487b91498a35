package prolistener

import android.view.View
import cn.com.telnevia.firehawk.data.ProItem

/** What a probe page reports to the screen that holds it. */
interface ProClickListener {
    fun onMeatOnclick(v: View, proItem: ProItem)
    fun onAlarmOnclick(v: View, proItem: ProItem)
    fun onVibrationOnclick(v: View, proItem: ProItem)
    fun onAmbientAlarmOnclick(v: View, proItem: ProItem)
    fun onAmbientVibrationOnclick(v: View, proItem: ProItem)
    fun ambientSettingChange(index: Int, value: Int, proItem: ProItem)
    fun onRecordingClick(v: View, proItem: ProItem, state: Int)
}
