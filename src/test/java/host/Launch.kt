/*
 * Boots the app the way a phone would and records its first screen. Permissions and the enabled
 * Bluetooth adapter are set on Robolectric's shadows before the activity is built, so they already
 * hold when MainActivity starts. The advertising loop then gives the app five seconds of looper
 * time to react. Only after that is the decor view drawn and its visible texts walked.
 */
package host

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.startedApp
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON
import thermometer.Thermometer

/**
 * Starts the app under Robolectric, its host here: the phone's part (ringtones, Bluetooth on,
 * permissions granted, a thermometer stand-in advertising), then the app's own start. Leaves a
 * picture of the window in target/screen.png and prints the texts on screen.
 * Run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val app = startedApp()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // setup() runs create, start, resume and visible, so the decor view is laid out with a
        // nonzero size, which createBitmap below requires.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val thermometer = Thermometer("00:11:22:33:44:55", "TP960R", 1)
        repeat(5) {
            thermometer.advertise()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, which under mvn is the project folder
        // with its target folder.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is hidden. A hidden group's subtree is
        // therefore skipped whole, and only text the user could see is printed.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
