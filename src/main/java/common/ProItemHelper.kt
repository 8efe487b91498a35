package common

import cn.com.telnevia.firehawk.data.ProItem

object ProItemHelper {
    /** The item as a probe page; anything else throws ClassCastException. */
    fun checkCast(item: Any?): ProItem = item as ProItem
}
