/*
 * Drives the history screens end to end with a connected thermometer: recording from live
 * readings, the live and saved trend charts, the history list with marking and deletion, and
 * export by email. Readings are pushed through the thermometer, and the host idles its looper
 * after each one. Saved records are inserted and checked directly through the history DAO on the
 * io thread. Time is moved by shifting a record's createdAt back instead of waiting. The chart's
 * marker is drawn onto a bitmap so its labels can be read.
 */
package cn.com.telnevia.firehawk.history

import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.com.telnevia.firehawk.AppHost
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.dialog.EnterEmailDialog
import cn.com.telnevia.firehawk.await
import cn.com.telnevia.firehawk.data.TempHistoryUtil
import cn.com.telnevia.firehawk.io
import com.github.mikephil.charting.charts.LineChart
import history.HistoryData
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON
import org.robolectric.shadows.ShadowToast
import thermometer.Thermometer

@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
class HistoryTest {
    private val host = AppHost()
    private val thermometer = Thermometer("00:11:22:33:BB:01", "TP960R", 1)
    private val device = host.connect(thermometer)
    /**
     * A getter, so each use asks the app for its current database.
     */
    private val db get() = host.app.getDb().historyDao()

    private fun menu(item: Int) {
        host.click(R.id.more)
        host.click(item)
    }

    private fun confirmDialog(tag: String, idle: Long = 500) {
        host.dialog(tag)!!.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        host.idle(idle)
    }

    /** Deletes the marked records, waits for the database, then for the list to reload (after 500 ms). */
    private fun deleteMarked(left: List<Long>) {
        host.click(R.id.btnDelete)
        // Idle 0 here, because deleteMarked waits on the database itself before idling for the
        // list reload.
        confirmDialog("OthersDialog", 0)
        // Compares the remaining createdAt times in order, so deleting the wrong record fails even
        // when the count is right.
        await("deleted") { io { db.getHistories(device.deviceId, 0) }.map { it.createdAt.time } == left }
        host.idle(600)
    }

    private fun reading(probe: Double) {
        thermometer.temps[0] = probe
        thermometer.notifyReadings()
        host.idle()
    }

    /** From the probe page through the history list to the trend of its first record. */
    private fun openFirstRecord() {
        menu(R.id.history)
        host.idle(600)
        // Position 0 is the newest record, so that is the trend that opens.
        host.view<RecyclerView>(R.id.rvHistory).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        host.idle()
    }

    /** The trend chart's marker, drawn for point 6. */
    private fun markerAtPoint6(): View {
        val chart = host.view<LineChart>(R.id.chart1)
        // Drawing is what makes MPAndroidChart fill the marker view for the highlighted entry, so
        // the chart is drawn onto an off-screen 400 × 300 bitmap before the marker is returned.
        chart.highlightValue(6f)
        chart.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888)))
        return chart.marker as View
    }

    /** A saved recording of 60 points for the device's probe, started at the given time. */
    private fun saved(start: Long, first: Double) = HistoryData(device.deviceId, 0, arrayListOf("Beef", "--"),
        arrayListOf(1, -1), arrayListOf(2, -1), doubleArrayOf(first, 30.0), Date(start), arrayListOf(-1, -1),
        ArrayList((0 until 60).map { doubleArrayOf(first + it, 30.0) }), "juicy", 0).apply { targetTemp = arrayListOf("65.5", "--") }

    @Test
    fun aRecordingTakesAPointEveryTenSecondsShowsItsTrendAndIsSavedWhenStopped() {
        host.openPages()
        menu(R.id.record)
        confirmDialog("RecordDialog")
        // Confirming the dialog starts the recording with status 1 and takes its first point at
        // once.
        val record = TempHistoryUtil.getHistoryByProIndex(0)
        assertEquals(1, record.status)
        assertEquals(1, record.history.size)

        // 25 s later: one point missed, then this reading
        record.createdAt = Date(record.createdAt.time - 25_000)
        reading(40.0)
        // 25 s holds two full 10 s steps. The 10 s point had no reading and is filled with -999.9,
        // and the 20 s point takes 40.0.
        assertEquals(listOf(-999.9, 40.0), record.history.drop(1).map { it[0] })

        menu(R.id.trend)
        assertEquals(R.id.tp960TrendFragment, host.nav.currentDestination!!.id)
        // The start point plus the two new ones gives three chart entries.
        assertEquals(3, host.view<LineChart>(R.id.chart1).data.getDataSetByIndex(0).entryCount)
        host.click(R.id.backButton)
        Thread.sleep(100)
        host.idle()

        // Another 600 s makes 625 s in all, or 62 steps, which is past the 60 points a saved
        // recording has.
        record.createdAt = Date(record.createdAt.time - 600_000)
        reading(50.0)
        assertTrue(record.history.size >= 60)
        menu(R.id.record)
        confirmDialog("RecordDialog")
        // The same dialog confirmed again stops the recording, and the record is then written
        // once.
        assertEquals(0, record.status)
        await("recording saved") { io { db.getHistories(device.deviceId, 0) }.size == 1 }
    }

    @Test
    fun theHistoryListsNewestFirstAndDeletesTheMarkedOnes() {
        io {
            // The second record starts 100,000 s later, so it is the newest and lists first.
            db.addHistory(saved(1_700_000_000_000, 20.0))
            db.addHistory(saved(1_700_100_000_000, 40.0))
        }
        host.openPages()
        menu(R.id.history)
        host.idle(600)
        val list = host.view<RecyclerView>(R.id.rvHistory)
        assertEquals(2, list.adapter!!.itemCount)
        val newest = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("65.5", newest.findViewById<TextView>(R.id.valueText).text)
        val empty = ArrayList<View>()
        // The empty-list text must not be on screen while records exist.
        host.screen.requireView().findViewsWithText(empty, "No recordings yet", View.FIND_VIEWS_WITH_TEXT)
        assertTrue(empty.isEmpty())

        // Marking the newest record and deleting must leave only the older record's time.
        newest.findViewById<View>(R.id.markButton).performClick()
        deleteMarked(listOf(1_700_000_000_000))
        assertEquals(1, list.adapter!!.itemCount)

        host.click(R.id.btnMarkAll)
        deleteMarked(emptyList())
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun aRecordFromBeforeTenSecondStepsCountsAMinuteAPoint() {
        // This older creation time makes the points read one minute apart. 59 steps then show as
        // 0H:59M, and point 6 is 6 minutes in.
        io { db.addHistory(saved(1_600_000_000_000, 20.0)) }
        host.openPages()
        openFirstRecord()
        assertEquals("0H:59M", host.view<TextView>(R.id.timeText).text)
        assertEquals("Time 0H06M", markerAtPoint6().findViewById<TextView>(R.id.tv_time).text)
    }

    @Test
    fun theSecondProbesLiveTrendAndRecordShowItsOwnDonenessAndTime() {
        val duo = host.connect(Thermometer("00:11:22:33:BB:02", "TP962R", 2))
        // pork, medium, on the second probe: its slot 2
        duo.meatIndex[2] = 6
        duo.meatRareIndex[2] = 0
        io {
            // The record is for probe index 1, with pork in slot 2. Its points are read ten
            // seconds apart, so 59 steps make 590 s, which shows as 0H:09M.
            db.addHistory(HistoryData(duo.deviceId, 1, arrayListOf("--", "--", "Pork", "--"), arrayListOf(0, 0, 6, 0),
                arrayListOf(-1, -1, 0, -1), doubleArrayOf(25.0, 30.0, 40.0, 30.0), Date(1_700_000_000_000), arrayListOf(-1, -1, -1, -1),
                ArrayList((0 until 60).map { doubleArrayOf(40.0 + it, 30.0) }), "", 0).apply { targetTemp = arrayListOf("--", "--", "71", "--") })
        }
        // Row 1 of the device list is the second connected device. Tapping its second probe makes
        // recording and trend act on probe 1.
        host.activity.findViewById<RecyclerView>(R.id.rvDevices).findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<View>(R.id.llProbe2).performClick()
        host.idle()
        Thread.sleep(100)
        host.idle()
        menu(R.id.record)
        confirmDialog("RecordDialog")
        menu(R.id.trend)
        assertEquals("Medium", host.view<TextView>(R.id.rareState).text)
        host.click(R.id.backButton)
        Thread.sleep(100)
        host.idle()

        openFirstRecord()
        assertEquals("Medium", host.view<TextView>(R.id.donenessText).text)
        assertEquals("0H:09M", host.view<TextView>(R.id.timeText).text)
    }

    @Test
    fun aRecordIsChartedWithItsMarkerAndNoteAndExportedByEmail() {
        io { db.addHistory(saved(1_700_000_000_000, 20.0)) }
        host.openPages()
        openFirstRecord()
        assertEquals(R.id.historyTrendFragment, host.nav.currentDestination!!.id)
        val chart = host.view<LineChart>(R.id.chart1)
        // Two data sets, one for each value of a point, each with all 60 points.
        assertEquals(listOf(60, 60), chart.data.dataSets.map { it.entryCount })
        assertEquals("juicy", host.view<EditText>(R.id.noteInput).text.toString())
        val marker = markerAtPoint6()
        // Point 6 of a newer record is 6 × 10 s = 60 s in. Its 26 °C and 30 °C show in Fahrenheit,
        // rounded: 78.8 becomes 79, and 30 °C is 86.
        assertEquals("Time 0H01M0s", marker.findViewById<TextView>(R.id.tv_time).text)
        assertEquals("Internal 79", marker.findViewById<TextView>(R.id.tv_internal).text)
        assertEquals("Ambient 86", marker.findViewById<TextView>(R.id.tv_ambient).text)

        host.view<EditText>(R.id.noteInput).setText("juicy and tender")
        host.click(R.id.exportButton)
        val dialog = host.activity.supportFragmentManager.findFragmentByTag("enterEmailDialog") as EnterEmailDialog
        // An invalid address only shows a toast and starts no activity.
        dialog.binding.etEmail.setText("not an address")
        dialog.binding.btnConfirm.performClick()
        await("error shown") { host.idle(); ShadowToast.getTextOfLatestToast() == "Please enter a valid email address" }
        assertEquals(null, shadowOf(host.activity).nextStartedActivity)
        dialog.binding.etEmail.setText("cook@example.com")
        dialog.binding.btnConfirm.performClick()
        // the screen is left while the export runs
        host.click(R.id.backButton)
        // Leaving the screen does not stop the export: its toast and the mail intent still arrive.
        await("exported") { host.idle(); ShadowToast.getTextOfLatestToast() == "The recording was exported" }
        val mail = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("cook@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val file = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The attachment is read back from the cache directory using the URI's last path segment.
        val csv = java.io.File(host.app.cacheDir, file.lastPathSegment!!).readLines()
        assertEquals(61, csv.size)
        assertEquals("0:00:10,70,86", csv[2])

        // The edited note reaches both the latest record in memory and the database row, though
        // the screen was left during the export.
        assertEquals("juicy and tender", TempHistoryUtil.getLatestHistory()!!.note)
        await("note saved") { io { db.getHistories(device.deviceId, 0) }.single().note == "juicy and tender" }
    }
}
