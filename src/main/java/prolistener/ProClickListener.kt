package prolistener

import android.view.View
import cn.com.telnevia.firehawk.data.ProItem

/** What a probe page reports to the screen that holds it. */
interface ProClickListener {
    fun onMeatOnclick(v: View, tP960ProData: ProItem)
    fun onAlarmOnclick(v: View, tP960ProData: ProItem)
    fun onVibrationOnclick(v: View, tP960ProData: ProItem)
    fun onAmbientAlarmOnclick(v: View, tP960ProData: ProItem)
    fun onAmbientVibrationOnclick(v: View, tP960ProData: ProItem)
    fun ambientSettingChange(index: Int, value: Int, tP960ProData: ProItem)
    fun onRecordingClick(v: View, tP960ProData: ProItem, state: Int)
}
