/*
 * Splash-screen tests, each on a newly started app with the Bluetooth and location permissions
 * granted before MainActivity is built. They check that the splash moves to the empty device list
 * after two seconds, that pausing and resuming it leaves no second timer pending, and that with
 * location off the prompt's confirm opens the system location settings.
 */
package cn.com.telnevia.firehawk.activity

import android.Manifest
import android.os.Handler
import android.provider.Settings
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import app.ble.BlePermissions
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.startedApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
class StartTest {
    /**
     * Runs once per test, as JUnit builds a new instance for each.
     */
    private val app = startedApp()

    @Test
    fun splashMovesToTheEmptyDeviceList() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).navController
        // Still on the splash right after setup; only the two-second idle moves it on.
        assertEquals(R.id.StartFragment, nav.currentDestination!!.id)
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
        assertEquals(R.id.devicesFragment, nav.currentDestination!!.id)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.deviceList).visibility)
        // nothing stored yet: location counts as required
        assertFalse(BlePermissions.isLocationNotRequired(activity))
    }

    @Test
    fun aSplashResumedTwiceMovesOnOnceAndLeavesNoCheckBehind() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val host = controller.get().supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment
        val splash = host.childFragmentManager.primaryNavigationFragment!!
        // The splash fragment was captured before this, as it stops being the primary fragment
        // once navigation moves on.
        controller.pause().resume()
        shadowOf(controller.get().mainLooper).idleFor(Duration.ofSeconds(2))
        assertEquals(R.id.devicesFragment, host.navController.currentDestination!!.id)
        // hasMessages(0) checks for any pending message whose what is 0 on the splash's private
        // handler.
        assertFalse(ReflectionHelpers.getField<Handler>(splash, "timerHandler").hasMessages(0))
    }

    @Test
    fun withLocationOffThePromptOpensTheLocationSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        // Written before the activity starts, so its first check already sees location off.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // idle runs pending tasks without moving the clock, so the splash's two-second step has
        // not fired.
        shadowOf(activity.mainLooper).idle()
        val prompt = activity.supportFragmentManager.findFragmentByTag("OpenLocationDialog")!!
        prompt.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
