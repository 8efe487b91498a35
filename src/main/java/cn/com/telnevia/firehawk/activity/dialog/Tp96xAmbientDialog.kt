/*
 * Sets the ambient alarm title, and as text the ambient tip with the given temperature text on the
 * next line.
 */
package cn.com.telnevia.firehawk.activity.dialog

import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.app.AppContext

/** The ambient temperature left its range. */
class Tp96xAmbientDialog : Tp96xAlarmDialog() {
    fun setTempText(temp: String) =
        setTexts(AppContext.instance.getString(R.string.ambient_alarm), AppContext.instance.getString(R.string.over_ambient_temp_tips0) + "\n" + temp)
}
