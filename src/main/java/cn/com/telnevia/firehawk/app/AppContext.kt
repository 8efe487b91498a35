/*
 * Application subclass that exposes itself as a process-wide singleton and owns the Room database.
 * onCreate stores the instance, builds the database with the migration chain from version 1 to 6,
 * then calls databaseInit. databaseInit loads bound devices and settings on a new thread. That
 * order matters because the thread reads both _db and instance.
 */
package cn.com.telnevia.firehawk.app

import android.app.Application
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.myutils.LocaleManageUtil
import cn.com.telnevia.firehawk.sql.AppDatabase
import cn.com.telnevia.firehawk.sql.data.DeviceData
import kotlin.concurrent.thread

class AppContext : Application() {
    var changingMode = false;
    var localeManageUtil: LocaleManageUtil? = null // 本地化代理
    var first = true

    /**
     * Each migration only adds columns with NOT NULL DEFAULT, so existing rows receive a value
     * without being rewritten. SQLite requires a default when a NOT NULL column is added.
     */
    private val migration1To2: Migration = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE device_data  ADD COLUMN pro_charge_state TEXT NOT NULL DEFAULT ''")
        }
    }
    // 增加设备名称
    private val migration2To3: Migration = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE device_data  ADD COLUMN device_name TEXT NOT NULL DEFAULT 'TP960R'")
        }
    }
    // 增加环境温度报警开关
    private val migration3To4: Migration = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE setting_data  ADD COLUMN ambient_alarm_switch INTEGER NOT NULL DEFAULT 0")
        }
    }
    // 增加客制化的名称
    private val migration4To5: Migration = object : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE device_data  ADD COLUMN device_show_name TEXT NOT NULL DEFAULT ''")
        }
    }
    //自动开始录制开关
    private val migration5To6: Migration = object : Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE setting_data  ADD COLUMN start_recording_switch INTEGER NOT NULL DEFAULT 1")
            database.execSQL("ALTER TABLE setting_data  ADD COLUMN stop_recording_switch INTEGER NOT NULL DEFAULT 1")
        }
    }
    var _db: AppDatabase? = null

    fun getDb(): AppDatabase {
        // Throws if called before onCreate has built the database.
        return _db!!
    }

    fun databaseInit() {
        // Room rejects queries on the main thread by default, hence the background thread. Nothing
        // here waits for the loading to finish, so device and setting data arrive later.
        thread(start = true) {
            val deviceDao = getDb().deviceDao()
            val settingDao = getDb().settingDao()
            val devices = deviceDao.getAll()
            // The cast throws if getAll returns a List that is not an ArrayList.
            DeviceBounded.initBoundDevices(devices as ArrayList<DeviceData>)
            SettingDataUtil.initSetting(instance, settingDao.load())

        }


    }

    override fun onCreate() {
        super.onCreate()
        _application = this
        // Without these migrations, opening a database at an older schema version would fail
        // instead of upgrading it in place.
        _db =  Room.databaseBuilder(this, AppDatabase::class.java, "firehawk")
            .addMigrations(migration1To2, migration2To3, migration3To4, migration4To5, migration5To6)
            .build()

        databaseInit()
    }

    
    companion object {
        private var _application: AppContext? = null
        /**
         * Throws until onCreate has run.
         */
        val instance: AppContext
            get() = _application!!
    }
}
