/*
 * Shared test setup: startedApp clears state that singletons and library statics keep from an
 * earlier test in the same process, seeds the media store with two ringtones and waits for the
 * settings to load. await polls a condition while running the main looper, and io runs a block on
 * a new thread, joins it and rethrows any failure on the caller.
 */
package cn.com.telnevia.firehawk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ContentValues
import android.media.RingtoneManager
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import cn.com.telnevia.firehawk.app.AppContext
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.data.TempHistoryUtil
import org.greenrobot.eventbus.EventBus
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app, once its database thread has loaded the settings. The host's part first: its
 * media store (Robolectric's) holds two ringtones, which the settings list.
 */
fun startedApp(): AppContext {
    // the settings and bound devices of an earlier test's app would otherwise pass for this one's
    ReflectionHelpers.setField(SettingDataUtil, "setting", null)
    // All four parts of the bound-device registry are reset together, so no list, index or current
    // device refers to an earlier test's device.
    DeviceBounded.getDevicesBounded().clear()
    DeviceBounded.getPendingDevices().clear()
    ReflectionHelpers.getField<HashMap<String, Int>>(DeviceBounded, "deviceIndexMap").clear()
    DeviceBounded.setCurrentDevice(null)
    // the view model factory and the event bus keep the first test's application and main thread
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
    ReflectionHelpers.setStaticField(EventBus::class.java, "defaultInstance", null)
    // the file provider keeps the first test's folders, the history keeps its recordings
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    TempHistoryUtil.historyList.clear()
    ReflectionHelpers.getField<MutableMap<*, *>>(TempHistoryUtil, "recordMap").clear()
    // a change of night mode would recreate the activities of earlier tests too
    ReflectionHelpers.getStaticField<MutableCollection<*>>(AppCompatDelegate::class.java, "sActivityDelegates").clear()
    val app = RuntimeEnvironment.getApplication() as AppContext
    // IS_RINGTONE = 1 lets RingtoneManager list both rows.
    for (title in listOf("Chime", "Bell")) {
        app.contentResolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.TITLE, title)
            put("title_key", title.lowercase())
            put(MediaStore.Audio.Media.IS_RINGTONE, 1)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg")
            put(MediaStore.Audio.Media.DISPLAY_NAME, "$title.ogg")
        })
    }
    // each tone is playable media, so that a ringtone can be built for it as on a phone
    val tones = RingtoneManager(app)
    // use closes the cursor; each row's URI is registered with ShadowMediaPlayer so a player given
    // it can be prepared.
    tones.cursor.use {
        for (i in 0 until it.count) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tones.getRingtoneUri(i)), ShadowMediaPlayer.MediaInfo())
        }
    }
    // getSetting throws until the database thread has loaded the settings; runCatching turns that
    // into false.
    await("settings loaded") { runCatching { SettingDataUtil.getSetting() }.isSuccess }
    // Runs after the two tones exist, so the settings list them.
    SettingDataUtil.reloadRingtones(app)
    return app
}

/** Waits for the app's background threads, running the main looper meanwhile. */
fun await(what: String, condition: () -> Boolean) {
    // Ten seconds of wall-clock time; a condition already true returns at once without idling.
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
    // join makes the value written on the other thread visible here, and getOrThrow rethrows the
    // block's failure on the caller.
    kotlin.concurrent.thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}
