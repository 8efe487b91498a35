/*
 * Brings the real app up under Robolectric for UI tests: startedApp resets state, then the init
 * block grants Bluetooth permissions, enables the adapter, sets up MainActivity and waits out the
 * splash. The helpers find views on the current navigation screen and follow every action with an
 * idle so posted work runs. bind and connect drive a Thermometer through scanning, binding and
 * connecting.
 */
package cn.com.telnevia.firehawk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.sql.data.DeviceData
import java.time.Duration
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import thermometer.Thermometer

/** The app started on its host with Bluetooth on, through the splash to the device list. */
class AppHost {
    /**
     * Initializers run in order: the app is started and its settings loaded before the activity
     * controller exists, and both before the init block.
     */
    val app = startedApp()
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        controller.setup()
        // Two seconds of looper time take the splash to the device list, as StartTest shows.
        idle(2000)
    }

    /** The dialog shown under this tag, if it is shown. */
    fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isAdded }

    /**
     * Advances only the main looper's clock, running tasks that fall due; other threads get no
     * extra time.
     */
    fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    val nav get() = (activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).navController

    /** The screen currently shown by the navigation host. */
    val screen get() = (activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!

    fun <T : View> view(id: Int): T = screen.requireView().findViewById(id)

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** Taps a row of the device list, which opens the probe pages on that device. */
    fun openPages(row: Int = 0) {
        val rows = activity.findViewById<RecyclerView>(R.id.rvDevices)
        rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.llTp960).performClick()
        idle()
        // Real time for background threads, whose posts the second idle then runs.
        Thread.sleep(100)
        idle()
    }

    /** Picks an item of the first device row's menu: 0 settings, 1 timer, 2 remove. */
    fun rowMenu(item: Int) {
        // Uses the first child on screen, not an adapter position.
        activity.findViewById<RecyclerView>(R.id.rvDevices).getChildAt(0).findViewById<View>(R.id.ivMenu).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
        idle()
    }

    fun page(position: Int = 0) = view<ViewPager2>(R.id.viewPager).let {
        (it.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Binds the thermometer as a pick in the scan dialog does, then lets it advertise and connect. */
    fun bind(thermometer: Thermometer): DeviceData {
        // Builds the device from a scan result with no scan record, then advertises so the app's
        // scan finds it and connects.
        DeviceBounded.addOrUpdateDevice(DeviceBounded.createDeviceFromScan(ScanResult(thermometer.device, null, -50, 0), 0)!!)
        thermometer.advertise()
        idle(2000)
        return DeviceBounded.getDeviceById(thermometer.address)!!
    }

    /** Binds the thermometer and lets it report its readings. */
    fun connect(thermometer: Thermometer): DeviceData = bind(thermometer).also {
        thermometer.notifyReadings()
        idle()
    }
}
