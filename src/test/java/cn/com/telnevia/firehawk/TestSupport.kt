package cn.com.telnevia.firehawk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import cn.com.telnevia.firehawk.app.AppContext
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.SettingDataUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * The host's media store, which the app reads ringtones from: it holds none. Robolectric has no
 * media provider of its own, so it is registered before the app starts (tests that use this run
 * with @LazyApplication(ON)).
 */
class EmptyMediaProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(projection ?: arrayOf("_id"))
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Starts the app, once its database thread has loaded the settings. */
fun startedApp(): AppContext {
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, EmptyMediaProvider())
    // the settings and bound devices of an earlier test's app would otherwise pass for this one's
    ReflectionHelpers.setField(SettingDataUtil, "setting", null)
    DeviceBounded.getDevicesBounded().clear()
    DeviceBounded.getPendingDevices().clear()
    ReflectionHelpers.getField<HashMap<String, Int>>(DeviceBounded, "deviceIndexMap").clear()
    DeviceBounded.setCurrentDevice(null)
    // the view model factory keeps the first test's application
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
    val app = RuntimeEnvironment.getApplication() as AppContext
    await("settings loaded") { runCatching { SettingDataUtil.getSetting() }.isSuccess }
    return app
}

/** Waits for the app's background threads, running the main looper meanwhile. */
fun await(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** A remote device as a scan would report it. */
fun remoteDevice(address: String, name: String): BluetoothDevice =
    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also { shadowOf(it).setName(name) }

/** Runs a database call off the main thread, as the app does. */
fun <T> io(block: () -> T): T {
    var result: Result<T>? = null
    kotlin.concurrent.thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}
