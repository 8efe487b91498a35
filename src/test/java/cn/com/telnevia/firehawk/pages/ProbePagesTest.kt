/*
 * Checks the probe pages reached from the device list. Every bound thermometer adds one page per
 * probe to a ViewPager2, in bound-list order. Each page shows that probe's readings, the device
 * name and the probe number. Tests connect through AppHost, click or touch real views and idle the
 * looper. They then read the navigation destination or the texts on screen.
 */
package cn.com.telnevia.firehawk.pages

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cn.com.telnevia.firehawk.AppHost
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.dialog.EditNameDialog
import cn.com.telnevia.firehawk.activity.widget.wheel.WheelView
import cn.com.telnevia.firehawk.data.DeviceBounded
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON
import thermometer.Thermometer

@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
class ProbePagesTest {
    private val host = AppHost()

    @Test
    fun aRowOpensItsProbePageWithReadingsAndBackReturns() {
        val thermometer = Thermometer("00:11:22:33:77:01", "TP960R", 1)
        thermometer.temps[0] = 60.0
        val device = host.connect(thermometer)
        // Rows follow the order of the bound-device list, so the device's index there is its row.
        val row = DeviceBounded.getDevicesBounded().indexOf(device)
        host.openPages(row)
        assertEquals(R.id.tp960HomeFragment, host.nav.currentDestination!!.id)
        // 60 °C appears as 140 because the page shows Fahrenheit: 60 × 1.8 + 32 = 140. Likewise,
        // 86 °F is 30 °C.
        assertEquals("140", host.page(row).findViewById<TextView>(R.id.tvCurrentTemp).text)
        assertEquals("86", host.page(row).findViewById<TextView>(R.id.tvProbeTemp).text)

        host.click(R.id.back)
        assertEquals(R.id.devicesFragment, host.nav.currentDestination!!.id)
    }

    @Test
    fun renamingShowsTheNewNameAndAnEmptyNameFallsBack() {
        val device = host.connect(Thermometer("00:11:22:33:77:02", "TP960R", 1))
        host.openPages(DeviceBounded.getDevicesBounded().indexOf(device))
        host.click(R.id.editName)
        // The second rename below reuses this reference, so the test relies on editName showing
        // the same dialog instance again.
        val dialog = host.activity.supportFragmentManager.findFragmentByTag("EditNameDialog") as EditNameDialog
        dialog.binding.etName.setText("Brisket")
        dialog.binding.btnConfirm.performClick()
        host.idle()
        assertEquals("Brisket", host.view<TextView>(R.id.deviceName).text.toString())
        assertEquals("Brisket", DeviceBounded.getDeviceById(device.deviceId)!!.name)

        host.click(R.id.editName)
        dialog.binding.etName.setText("")
        dialog.binding.btnConfirm.performClick()
        host.idle()
        // An empty name falls back to the default name, the one this model showed before the
        // rename.
        assertEquals("FireHawk", host.view<TextView>(R.id.deviceName).text.toString())
    }

    @Test
    fun theAmbientWheelOfAPageBoundAgainOpensTheRangeScreenOnce() {
        val thermometer = Thermometer("00:11:22:33:77:05", "TP960R", 1)
        host.connect(thermometer)
        host.openPages()
        // each reading binds the page again
        repeat(2) { thermometer.notifyReadings(); host.idle() }
        val wheel = host.page().findViewById<WheelView>(R.id.wvLowTemp)
        val t = SystemClock.uptimeMillis()
        // A down at y 100, a move to 40 and an up there make a 60 px drag on the wheel, all
        // stamped with the same time. After the two rebinds above, this drag must still lead to
        // the range screen.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 40f).forEach { (action, y) ->
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, y, 0))
        }
        host.idle()
        assertEquals(R.id.createRangeFragment, host.nav.currentDestination!!.id)
    }

    @Test
    fun aRowBoundAgainForATwoProbeDeviceOpensPagesOnlyFromItsProbes() {
        host.connect(Thermometer("00:11:22:33:77:06", "TP960R", 1))
        val rows = host.activity.findViewById<RecyclerView>(R.id.rvDevices)
        host.rowMenu(2)
        host.connect(Thermometer("00:11:22:33:77:07", "TP962R", 2))
        // The row was bound again for the two-probe device. A click on the row itself, not on one
        // of its probes, leaves the list in place.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        host.idle()
        assertEquals(R.id.devicesFragment, host.nav.currentDestination!!.id)
    }

    @Test
    fun swipingMovesThroughTheProbesOfEveryDevice() {
        host.connect(Thermometer("00:11:22:33:77:03", "TP960R", 1))
        host.connect(Thermometer("00:11:22:33:77:04", "TP962R", 2))
        host.openPages(0)
        assertEquals("FireHawk", host.view<TextView>(R.id.deviceName).text.toString())
        // Page 0 is the one-probe device and pages 1 and 2 are the two-probe device's probes, so
        // item 2 is its second probe; false jumps there without a smooth scroll.
        host.view<ViewPager2>(R.id.viewPager).setCurrentItem(2, false)
        host.idle()
        assertEquals("FireHawk Duo", host.view<TextView>(R.id.deviceName).text.toString())
        assertEquals("2", host.view<TextView>(R.id.deviceNumber).text.toString())
        assertEquals(View.VISIBLE, host.view<View>(R.id.indicator).visibility)
    }
}
