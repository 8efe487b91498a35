package cn.com.telnevia.firehawk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.sql.data.DeviceData
import java.time.Duration
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import thermometer.Thermometer

/** The app started on its host with Bluetooth on, through the splash to the device list. */
class AppHost {
    val app = startedApp()
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        controller.setup()
        idle(2000)
    }

    /** The dialog shown under this tag, if it is shown. */
    fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isAdded }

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

    /** Binds the thermometer as a pick in the scan dialog does and lets it connect and report. */
    fun connect(thermometer: Thermometer): DeviceData {
        DeviceBounded.addOrUpdateDevice(DeviceBounded.createDeviceFromScan(ScanResult(thermometer.device, null, -50, 0), 0)!!)
        thermometer.advertise()
        idle(2000)
        thermometer.notifyReadings()
        idle()
        return DeviceBounded.getDeviceById(thermometer.address)!!
    }
}
