/*
 * Deletes one stored history record when invoked as a function; deleteHistory must be set
 * beforehand.
 */
package cn.com.telnevia.firehawk.data

import cn.com.telnevia.firehawk.app.AppContext
import history.HistoryData

internal class DeleteDeviceHistoryAction : () -> Unit {
    lateinit var deleteHistory: HistoryData
    override fun invoke() {
        AppContext.instance.getDb().historyDao().deleteHistory(deleteHistory)
    }
}
