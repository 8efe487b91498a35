package cn.com.telnevia.firehawk.activity

import android.Manifest
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.startedApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON

@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
class StartTest {
    private val app = startedApp()

    @Test
    fun splashMovesToTheEmptyDeviceList() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).navController
        assertEquals(R.id.StartFragment, nav.currentDestination!!.id)
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
        assertEquals(R.id.devicesFragment, nav.currentDestination!!.id)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.deviceList).visibility)
    }
}
