/*
 * Checks the Room-backed data layer through SettingDataUtil, DeviceBounded and TempHistoryUtil,
 * and checks the schema migrations. Writes land off the test thread, so each check polls the
 * database with await inside io before asserting. A later step waits for an earlier save when
 * their order matters. reopened gives a separate Room instance on the same database file, with
 * main-thread queries allowed, so rows can be read straight from the file. The migration test
 * rebuilds that file as version 1 and restarts the app, so the migrations run over real rows.
 */
package cn.com.telnevia.firehawk.data

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import cn.com.telnevia.firehawk.await
import cn.com.telnevia.firehawk.io
import cn.com.telnevia.firehawk.remoteDevice
import cn.com.telnevia.firehawk.sql.AppDatabase
import cn.com.telnevia.firehawk.startedApp
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON

@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
class DataLayerTest {
    private val app = startedApp()
    private fun reopened() = Room.databaseBuilder(app, AppDatabase::class.java, "firehawk").allowMainThreadQueries().build()

    @Test
    fun defaultSettingsAndAChangedSettingSurviveReopening() {
        val setting = SettingDataUtil.getSetting()
        assertEquals(10, setting.meatNames.size)
        assertEquals(setting.meatNames.size + 1, setting.meatIcons.size)
        SettingDataUtil.setCelsius(true)
        SettingDataUtil.addMeat("Brisket", 90)
        // Polls until the saved row holds the new meat; a reopened database read any earlier could
        // still see the old row.
        await("settings saved") { io { app.getDb().settingDao().load()?.meatNames?.contains("Brisket") == true } }

        val stored = reopened().settingDao().load()
        assertTrue(stored.isCelsius)
        assertEquals("90.0", stored.meatTemps[10])
        SettingDataUtil.setCelsius(false)
        SettingDataUtil.addMeat("Ribs", 203)
        // Targets are stored as Celsius strings after the ten defaults. The Celsius 90 went in as
        // 90.0 at index 10, and with Fahrenheit selected 203 becomes (203 - 32) × 5 / 9 = 95.0 at
        // index 11.
        assertEquals("95.0", SettingDataUtil.getSetting().meatTemps[11])
    }

    @Test
    fun boundDeviceIsSavedReloadedAndUnbound() {
        val scan = ScanResult(remoteDevice("00:11:22:33:44:01", "TP962R"), null, -60, 0)
        val device = DeviceBounded.createDeviceFromScan(scan, 0)!!
        // TP962R gives two probes, and the per-slot lists below hold four entries, a pair for each
        // probe.
        assertEquals(2, device.probeCount)
        DeviceBounded.addOrUpdateDevice(device)
        await("device saved") { io { app.getDb().deviceDao().getAll().any { it.deviceId == device.deviceId } } }

        val stored = reopened().deviceDao().getAll().single { it.deviceId == device.deviceId }
        assertEquals("TP962R", stored.deviceName)
        assertEquals(listOf("--", "107.2_121.1", "--", "107.2_121.1"), stored.meatTempSetting)
        // it was connected when the app closed: at the next start it reads as offline until it connects
        stored.deviceTemps[0] = 50.0
        stored.isEnabled = true
        stored.state = 3
        // a device saved with two alarm slots gets one for each alarm row of its settings
        stored.alarmIndexes = arrayListOf(1, 0)
        // Padding keeps the saved alarm values in front, so [1, 0] becomes [1, 0, 0, 0].
        DeviceBounded.initBoundDevices(arrayListOf(stored))
        val loaded = DeviceBounded.getDeviceById(device.deviceId)!!
        assertEquals(-999.9, loaded.deviceTemps[0], 0.0)
        assertFalse(loaded.isEnabled)
        assertEquals(0, loaded.state)
        assertEquals(listOf(1, 0, 0, 0), loaded.alarmIndexes)
        // the reload saves the device on its own thread; the delete must come after that save
        await("reloaded device saved") {
            io { app.getDb().deviceDao().getAll().any { it.deviceId == device.deviceId && it.alarmIndexes == listOf(1, 0, 0, 0) } }
        }

        // Unbinding removes the device from memory at once, but the row is deleted later, hence
        // the separate await.
        DeviceBounded.unBoundDevice(device)
        assertNull(DeviceBounded.getDeviceById(device.deviceId))
        await("device deleted") { io { app.getDb().deviceDao().getAll().none { it.deviceId == device.deviceId } } }
    }

    @Test
    fun unknownOrNamelessScansMakeNoDevice() {
        // An unsupported model name and an empty name both give null instead of a device.
        assertNull(DeviceBounded.createDeviceFromScan(ScanResult(remoteDevice("00:11:22:33:44:02", "TP901"), null, -60, 0), 0))
        assertNull(DeviceBounded.createDeviceFromScan(ScanResult(remoteDevice("00:11:22:33:44:03", ""), null, -60, 0), 0))
    }

    @Test
    fun recordingsOfSixtyPointsAreSavedListedAndDeleted() {
        val device = DeviceBounded.createDeviceFromScan(ScanResult(remoteDevice("00:11:22:33:44:04", "TP962R"), null, -60, 0), 0)!!
        TempHistoryUtil.selectHistory(device, 0)
        repeat(60) { TempHistoryUtil.getHistoryByProIndex(0).history.add(doubleArrayOf(20.0 + it, 25.0)) }
        repeat(59) { TempHistoryUtil.getHistoryByProIndex(1).history.add(doubleArrayOf(30.0, 25.0)) }
        // Probe 0 has 60 points and is stored. Probe 1 has 59 and is expected to leave no row,
        // which is checked once probe 0's save has landed.
        TempHistoryUtil.markNormal(device.deviceId, 0)
        TempHistoryUtil.markNormal(device.deviceId, 1)
        await("recording saved") { io { app.getDb().historyDao().getHistories(device.deviceId, 0).isNotEmpty() } }
        assertTrue(io { app.getDb().historyDao().getHistories(device.deviceId, 1) }.isEmpty())

        // The list fills historyList asynchronously. Its last point, index 59, is 20 + 59 = 79.0.
        TempHistoryUtil.loadDeviceHistory(device.deviceId, 0)
        await("history listed") { TempHistoryUtil.historyList.size == 1 }
        assertEquals(79.0, TempHistoryUtil.historyList[0].history[59][0], 0.0)
        // deleteHistoryAt takes positions in historyList, here the single loaded record.
        TempHistoryUtil.deleteHistoryAt(arrayListOf(0))
        await("recording deleted") { io { app.getDb().historyDao().getHistories(device.deviceId, 0).isEmpty() } }
    }

    @Test
    fun aNewRecordingStartsFromItsProbesReadingsAndTakesTheNoteOfItsTrendScreen() {
        val device = DeviceBounded.createDeviceFromScan(ScanResult(remoteDevice("00:11:22:33:44:06", "TP962R"), null, -60, 0), 0)!!
        // Readings come in a pair for each probe, so probe 1 reads indices 2 and 3 (44.0 and
        // 96.0), and that pair becomes the new record's first point.
        device.deviceTemps = arrayListOf(61.0, 120.0, 44.0, 96.0)
        device.isCooking = true
        TempHistoryUtil.selectHistory(device, 1)
        TempHistoryUtil.onCookingStart(device, 1)
        val record = TempHistoryUtil.getHistoryByProIndex(1)
        assertEquals(listOf(44.0, 96.0), record.history.single().toList())
        // The note goes to the record chosen by selectHistory, probe 1's.
        TempHistoryUtil.addNoteToSelected("brisket")
        assertEquals("brisket", record.note)
    }

    @Test
    fun olderDatabasesOpenThroughTheMigrationsWithTheirRows() {
        // The current CREATE statements are read from the app's own file, so the old database is
        // built with the same tables.
        val path = app.getDatabasePath("firehawk")
        val schema = SQLiteDatabase.openDatabase(path.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT sql FROM sqlite_master WHERE type = 'table' AND name IN ('device_data', 'setting_data', 'history_data')", null)
                .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        }
        // The app's open database is closed before its file is deleted and rebuilt with plain
        // SQLite.
        app.getDb().close()
        app.deleteDatabase("firehawk")
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            schema.forEach { db.execSQL(it) }
            // version 1 had none of the columns that the migrations add
            listOf("device_data" to "pro_charge_state", "device_data" to "device_name", "device_data" to "device_show_name",
                "setting_data" to "ambient_alarm_switch", "setting_data" to "start_recording_switch",
                "setting_data" to "stop_recording_switch").forEach { (table, column) ->
                db.execSQL("ALTER TABLE $table DROP COLUMN $column")
            }
            // An in-memory Room database yields a device row in the current format. That row is
            // then copied column by column into the old table, leaving out the three dropped
            // columns, with each value bound as a string.
            val device = DeviceBounded.createDeviceFromScan(ScanResult(remoteDevice("00:11:22:33:44:05", "TP960R"), null, -60, 0), 0)!!
            Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build().apply {
                deviceDao().insert(device)
                val row = openHelper.readableDatabase.query("SELECT * FROM device_data")
                row.moveToFirst()
                val columns = (0 until row.columnCount).filter {
                    row.getColumnName(it) !in listOf("pro_charge_state", "device_name", "device_show_name")
                }
                db.execSQL("INSERT INTO device_data (${columns.joinToString { "`${row.getColumnName(it)}`" }}) " +
                    "VALUES (${columns.joinToString { "?" }})", columns.map { row.getString(it) }.toTypedArray())
                close()
            }
            // The settings row carries empty name and temperature lists, and after loading the
            // test expects the ten default meat names back.
            db.execSQL("INSERT INTO setting_data (id, `index`, meatNames, meatTemps, donenessNames, ringtoneTitles, meatRanges, maxTemp, minTemp, celsius, keepScreenOn, ringtoneIndex, showNotification, settingValues, autoConnect, settingValue, tempValue, defaultOn) VALUES (1, 2, '[]', '[]', '[]', '[]', '[2,2,2,2]', 300, -40, 1, 1, 3, 1, '[0,0,0,0]', 1, 0, 0, 1)")
            // With version 1 recorded, Room runs the migrations from version 1 when the app opens
            // the file again.
            db.version = 1
        }

        // Restarting opens the rebuilt file and loads devices and settings, each checked by its
        // own await.
        app.onCreate()
        await("old device loaded") { DeviceBounded.getDeviceById("00:11:22:33:44:05") != null }
        val device = DeviceBounded.getDeviceById("00:11:22:33:44:05")!!
        // The model name comes back even though device_name was dropped and left out of the copied
        // row.
        assertEquals("TP960R", device.deviceName)
        assertEquals("", device.name)
        await("old settings loaded") { SettingDataUtil.getSetting().index == 2 }
        val setting = SettingDataUtil.getSetting()
        assertTrue(setting.isCelsius)
        assertEquals(3, setting.ringtoneIndex)
        assertFalse(setting.isAlarmSound)
        assertTrue(setting.isAlarmVibration && setting.isBackgroundAlarm)
        assertEquals(10, setting.meatNames.size)
    }
}
