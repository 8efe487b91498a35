/*
 * Sets the over-temperature title and chooses the text: the ambient tip when ambient is true,
 * otherwise the probe tip.
 */
package cn.com.telnevia.firehawk.activity.dialog

import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.app.AppContext

/** A probe or its ambient sensor passed the fixed temperature limit. */
class Tp96xOverTempDialog : Tp96xAlarmDialog() {
    fun setAmbient(ambient: Boolean) = setTexts(
        AppContext.instance.getString(R.string.over_temp),
        AppContext.instance.getString(if (ambient) R.string.over_ambient_temp_tips1 else R.string.over_temp_tips1))
}
