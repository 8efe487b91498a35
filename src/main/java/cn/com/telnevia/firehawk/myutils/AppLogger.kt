/*
 * Routes android.util.Log calls through the DEBUG constant, which is false here, so every method
 * returns without logging.
 */
package cn.com.telnevia.firehawk.myutils

import android.util.Log

object AppLogger {

    private const val DEBUG = false

    fun debug(tag: String?, msg: String?) {
        if (DEBUG) {
            Log.d(tag, msg!!)
        }
    }

    fun debugLong(tag: String, msg: String) {
        if (!DEBUG) return

        val maxLogSize = 2000
        val length = msg.length
        var end = maxLogSize
        var start = 0
        var i = 0
        // At most 100 numbered chunks of 2000 characters are logged. For example, 5000 characters
        // give tag0 with [0,2000), tag1 with [2000,4000), then tag with [4000,5000).
        while (i < 100) {
            // 最后一段使用原始 tag，其余分段在 tag 后追加序号
            if (length <= end) {
                Log.d(tag, msg.substring(start, length))
                break
            }
            Log.d(tag + i, msg.substring(start, end))
            i++
            start = end
            end += maxLogSize
        }
    }

    fun info(tag: String?, msg: String?) {
        if (DEBUG) {
            Log.i(tag, msg!!)
        }
    }
}
