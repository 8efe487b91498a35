/*
 * Keeps one process-wide settings object in memory and drives alarm sound and vibration from it.
 * initSetting or createDefaultSetting must run before getSetting, whose !! throws while the object
 * is null. Each mutator changes the in-memory object and then calls saveSetting, which writes the
 * whole object through the settings DAO on a new thread. Temperatures entered in the current unit
 * are converted to Celsius and stored as underscore-joined strings, index-aligned with the meat
 * names. startNoting and stopNoting share the SoundPool, Ringtone and Vibrator fields, and
 * startNoting clears any running alert before starting a new one.
 */
package cn.com.telnevia.firehawk.data

import android.content.Context
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.content.ContextCompat
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.app.AppContext
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.myutils.TempConverter
import cn.com.telnevia.firehawk.sql.AppDatabase
import settings.SettingState
import kotlin.concurrent.thread

object SettingDataUtil {
    /**
     * Null until initSetting, createDefaultSetting or the thread started by checkSettingIfNull
     * assigns it.
     */
    private var setting: SettingState? = null
    /**
     * Only stored and returned by this object; nothing here reads it otherwise.
     */
    private var pendingIndex = 0

    //---------------提醒铃声---------------------------
    //声音提醒用到的类
    private var soundPool: SoundPool? = null
    /**
     * Created by loadRingtoneTitles, so playRingtone depends on that call having run. Its cursor
     * positions match the ringtone title indices shifted by one.
     */
    private var ringtoneManager: RingtoneManager? = null
    /**
     * Holds the last ringtone played, so a later call can stop it before starting another.
     */
    private var ringtone: Ringtone? = null

    //震动提醒用到的类
    private var vibrator: Vibrator? = null
    /**
     * Passed to VibrationEffect.createWaveform with repeat index 0, so the pattern restarts from
     * its first entry until the vibrator is cancelled.
     */
    private val vibratePattern = longArrayOf(
        2000,  //震动1 2s
        500,  //停止 0.5s
        2000,  //震动2
        500 //停止 0.5s
    )
    fun setPendingIndex(i: Int) {
        pendingIndex = i
    }

    fun getPendingIndex(): Int {
        return pendingIndex
    }

    /**
     * Throws NullPointerException if no settings object has been loaded or created yet.
     */
    fun getSetting(): SettingState {
        return setting!!
    }

    fun setSettingIndex(i: Int) {
        setting?.setIndex(i)
        saveSetting()
    }

    /**
     * Each call starts a new thread that updates the whole current object, so the database write
     * stays off the caller's thread. Nothing is written while setting is null.
     */
    fun saveSetting() {
        thread(start = true) {
            setting?.let { AppContext.instance.getDb().settingDao().update(it) }
        }
    }

    fun setSettingValue(i: Int) {
        setting?.setSettingValue(i)
        saveSetting()
    }

    fun setSettingItem(k: Int, v: Int) {
        setting?.getSettingValues()?.set(k, v)
        saveSetting()
    }

    /**
     * Picks the default Vibrator through VibratorManager on API 31 and above, and through the
     * older VIBRATOR_SERVICE below that. The arguments are positional. The 300 and -40 are the
     * same values initSetting later writes through setMaxTemp and setMinTemp.
     */
    fun createDefaultSetting(application: Context): SettingState {
        if (Build.VERSION.SDK_INT>=31) {
            var vibratorManager = application.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibrator = vibratorManager.getDefaultVibrator()
        } else {
            vibrator = application.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        setting = SettingState(
            0, loadMeatNames(application), getMeatTempDefaults(), getDonenessNames(application),
            loadMeatIcons(application), loadRingtoneTitles(application),
            arrayListOf(2, 2, 2, 2), 300, -40, false, true, 0,
            true, arrayListOf(0, 0, 0, 0),true,0,0,false,true,true
        )
        return setting!!
    }

    /**
     * Either path leaves setting non-null. Name, icon and ringtone lists are then rebuilt from
     * resources, so they follow the current locale and installed ringtones. The ringtone reload
     * also creates the RingtoneManager that playRingtone needs.
     */
    fun initSetting(application: Context, storedSetting: SettingState?) {
        AppLogger.debug("initSetting", "storedSetting:$storedSetting")
        if (storedSetting == null) {
            createDefaultSetting(application)
        } else {
            setting = storedSetting
        }
        //震动
        if (Build.VERSION.SDK_INT>=31) {
            var vibratorManager = application.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibrator = vibratorManager.getDefaultVibrator()
        } else {
            vibrator = application.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // A stored list with fewer than the 10 built-in names, say 9, is replaced by the 10
        // defaults. Temps are reset with it so both lists stay aligned.
        if (getSetting().meatNames.size < 10) {
            getSetting().setMeatNames(loadMeatNames(application))
            getSetting().setMeatTemps(getMeatTempDefaults())
        }
        getSetting().setDonenessNames(getDonenessNames(application))
        setting!!.setMeatIcons(loadMeatIcons(application))

        getSetting().setRingtoneTitles(loadRingtoneTitles(application))
        getSetting().setMaxTemp(300)
        getSetting().setMinTemp(-40)
        // getMeatRanges() must not be null, because !! throws. A list shorter than 4 becomes 2, 2,
        // 0, 2.
        if (getSetting().getMeatRanges()!!.size < 4) {
            getSetting().setMeatRanges(arrayListOf(2, 2, 0, 2))
        }
    }

    /**
     * Returns 11 drawables: the app icon first, then meat1 to meat8, meat10, then meat9. This is
     * one more entry than loadMeatNames returns. Each !! throws if a drawable cannot be loaded.
     */
    fun loadMeatIcons(application: Context): ArrayList<Drawable> {
        return arrayListOf(
            ContextCompat.getDrawable(application, R.mipmap.app_icon)!!,
            ContextCompat.getDrawable(application, R.mipmap.meat1)!!,
            ContextCompat.getDrawable(application, R.mipmap.meat2)!!,
            ContextCompat.getDrawable(application, R.mipmap.meat3)!!, ContextCompat.getDrawable(application, R.mipmap.meat4)!!, ContextCompat.getDrawable(
                application,
                R.mipmap.meat5
            )!!, ContextCompat.getDrawable(application, R.mipmap.meat6)!!, ContextCompat.getDrawable(
                application,
                R.mipmap.meat7
            )!!, ContextCompat.getDrawable(application, R.mipmap.meat8)!!, ContextCompat.getDrawable(
                application,
                R.mipmap.meat10
            )!!, ContextCompat.getDrawable(application, R.mipmap.meat9)!!
        )
    }

    /**
     * Returns the 10 built-in names. Their count is the boundary removeMeat and initSetting rely
     * on.
     */
    fun loadMeatNames(application: Context): ArrayList<String> {
        AppLogger.info("meatNameDefault", "meat1:" + application.getString(R.string.meat1))
        return arrayListOf(
            application.getString(R.string.meat0),
            application.getString(R.string.meat1), application.getString(R.string.meat2), application.getString(R.string.meat3), application.getString(R.string.meat4),
            application.getString(R.string.meat5), application.getString(R.string.meat6), application.getString(R.string.meat7), application.getString(R.string.meat8), application.getString(R.string.meat9)
        )
    }

    /**
     * Ten entries, one per built-in name, in the same order. Each entry is one or more numbers
     * joined by underscores, the same format the add and update methods write in Celsius.
     */
    fun getMeatTempDefaults(): ArrayList<String> {
        return arrayListOf(
            "50_250", "51.5_60_65.5_71_76.5", "63" , "71", "74", "60_63_71_74_76.5", "71_74_76.5", "74", "74", "51.5_60_65.5_71_74"
        )
    }

    /**
     * k outside 0 to 9 throws IndexOutOfBoundsException.
     */
    fun getMeatTempDefault(k: Int): String {
        return getMeatTempDefaults()[k]
    }

    fun getDonenessNames(application: Context): ArrayList<String> {
        return arrayListOf(
            application.getString(R.string.n_rare),
            application.getString(R.string.m_rare),
            application.getString(R.string.medium),
            application.getString(R.string.m_well),
            application.getString(R.string.well_done)
        )
    }

    /**
     * 用资源字符串重置肉类名称和熟度名称列表
     */
    fun resetSettingLists(application: Context): SettingState {
        // Overwrites only the first 10 stored names, so custom meats at index 10 and above
        // survive. The stored list must hold at least 10 entries, which initSetting ensures.
        val meatNames: ArrayList<String> = loadMeatNames(application)
        for (i in meatNames.indices) {
            getSetting().meatNames[i] = meatNames.get(i)
        }
        val donenessNames: ArrayList<String> = getDonenessNames(application)
        // Iterates the stored doneness list, so it must not be longer than the 5 resource names.
        // initSetting replaces it with exactly 5.
        for (i in getSetting().donenessNames.indices) {
            getSetting().donenessNames[i] = donenessNames.get(i)
        }
        return getSetting()
    }

    /**
     * Input is in the unit the user sees. In Fahrenheit mode it is converted with
     * TempConverter.toCelsius. In Celsius mode, 63 is stored as "63.0".
     */
    fun addMeat(tempName: String, v: Int) {
        var value: Double
        if (getSetting().isCelsius) {
            value = v * 1.0
        } else {
            value = TempConverter.toCelsius(v)
        }
        // Name and temp are appended together so their indices stay paired.
        getSetting().meatNames.add(tempName)
        getSetting().meatTemps.add(value.toString())
        saveSetting()
    }

    /**
     * Stores one "min_max" entry. In Celsius mode, 50 and 60 become "50.0_60.0".
     */
    fun addMeatRange(tempName: String, min: Int, max: Int) {
        getSetting().meatNames.add(tempName)
        var minValue: Double
        if (getSetting().isCelsius) {
            minValue = min * 1.0
        } else {
            minValue = TempConverter.toCelsius(min)
        }
        var maxValue: Double
        if (getSetting().isCelsius) {
            maxValue = max * 1.0
        } else {
            maxValue = TempConverter.toCelsius(max)
        }
        var rangeValue = "$minValue" + "_" + maxValue
        getSetting().meatTemps.add(rangeValue)
        saveSetting()
    }

    /**
     * Only user-added meats, at index 10 and above, can be removed. An index at or past the list
     * size throws. Both lists lose the same position.
     */
    fun removeMeat(i: Int) {
        if (i >= 10) {
            getSetting().meatTemps.removeAt(i)
            getSetting().meatNames.removeAt(i)
            saveSetting()
        }
    }

    /**
     * An index at or past the list size is ignored. A negative index throws from the list set
     * call.
     */
    fun updateMeatTemp(i: Int, v: Int) {
        if (i < getSetting().meatTemps.size) {
            var vv = if (getSetting().isCelsius) {
                v * 1.0
            } else {
                TempConverter.toCelsius(v)
            }
            getSetting().meatTemps[i] = vv.toString()
            saveSetting()
        }
    }

    /**
     * Same bounds rule as updateMeatTemp. It replaces the entry with a single "min_max" pair in
     * Celsius.
     */
    fun updateMeatRange(i: Int, min: Int, max: Int) {
        if (i < getSetting().meatTemps.size) {
            var minv = if (getSetting().isCelsius) {
                min * 1.0
            } else {
                TempConverter.toCelsius(min)
            }
            var maxv = if (getSetting().isCelsius) {
                max * 1.0
            } else {
                TempConverter.toCelsius(max)
            }
            getSetting().meatTemps[i] = "${minv}" + "_" + "${maxv}"
            saveSetting()
        }
    }

    /**
     * Joins the converted values with underscores. In Celsius mode, 60 and 71 become "60.0_71.0".
     * An empty list stores an empty string.
     */
    fun updateMeatTemps(i: Int, tempList: ArrayList<Int>) {
        if (i < getSetting().meatTemps.size) {
            var tv = ""
            var index = 0
            for (v in tempList) {
                var vv = if (getSetting().isCelsius) {
                    v * 1.0
                } else {
                    TempConverter.toCelsius(v)
                }
                if (index == 0) {
                    tv += "$vv"
                } else {
                    tv += "_$vv";
                }
                index++
            }
            getSetting().meatTemps[i] = tv
            saveSetting()
        }
    }

    /**
     * The default label takes index 0 and each cursor row is appended after it. Title n therefore
     * matches RingtoneManager position n-1, which playRingtoneAt relies on. If no "title" column
     * exists, column 0 is read instead.
     */
    fun loadRingtoneTitles(application: Context): ArrayList<String> {
        ringtoneManager = RingtoneManager(application);
        var cursor = ringtoneManager!!.getCursor()
        val list = ArrayList<String>()
        list.add(application.resources.getString(R.string.ring_default))
        while (cursor != null && cursor.moveToNext()) {
            var index = cursor.getColumnIndex("title")
            if (index < 0) {
                index = 0
            }
            val notificationTitle = cursor.getString(index)
            list.add(notificationTitle)
        }
        return list
    }

    fun reloadRingtones(application: Context) {
        getSetting().setRingtoneTitles(loadRingtoneTitles(application))
    }

    /**
     * -10 to -1 stops all alerts. 0 loops the bundled raw sound through SoundPool. Any other value
     * plays a system ringtone, so i=3 plays cursor position 2.
     */
    fun playRingtoneAt(application: Context, i: Int) {
        if (i in -10 until 0) {
            stopNoting()
        } else if (i == 0) {
            playSoundPoolOnLoad(application, R.raw.h, true)
        } else {
            playRingtone(i - 1)
        }
    }

    /**
     * Stops a ringtone that is still playing first, so only one ringtone plays at a time. Both
     * RingtoneManager and the ringtone are dereferenced with !!.
     */
    private fun playRingtone(i: Int) {
        if (ringtone != null && ringtone!!.isPlaying()) {
            ringtone!!.stop()
        }
        ringtone = ringtoneManager!!.getRingtone(i);
        ringtone!!.setAudioAttributes(
            AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_ALARM)//指定流类型
                .build()
        )
        ringtone!!.play();
    }

    /**
     * Builds a new single-stream pool on the alarm stream every call. The pool is only assigned to
     * the field here; startNoting and stopNoting are what release it.
     */
    private fun playSoundPoolOnLoad(context: Context, rawId: Int, loop: Boolean) {
        var soundPoolBuilder= SoundPool.Builder();
        soundPoolBuilder.setMaxStreams(1);
        var attributesBuilder: AudioAttributes.Builder = AudioAttributes.Builder()
        attributesBuilder.setLegacyStreamType(AudioManager.STREAM_ALARM)
        soundPoolBuilder.setAudioAttributes(attributesBuilder.build())
        soundPool=soundPoolBuilder.build()
        soundPool!!.load(context, rawId,1)
        // SoundPool loads asynchronously, so playback is started only from the load-complete
        // callback.
        soundPool!!.setOnLoadCompleteListener(
            {
                soundPool,sampleId,status->
                //播放
                val loopValue=if (loop) -1 else 0
                soundPool.play(1, 1F, 1F, 0, loopValue, 1F)
            }
        )


    }


    /**
     * A non-negative i first releases the pool, cancels vibration and stops any playing ringtone,
     * and only then starts the requested alert. A negative i only stops. Vibration is skipped if
     * no Vibrator has been obtained yet.
     */
    fun startNoting(application: Context, i: Int, alarm: Boolean, alarmVibration: Boolean) {
        AppLogger.debug("----", "--startNoting---alarm:$alarm  alarmVibration:$alarmVibration")
        if (i >= 0) {
            if (soundPool != null) {
                soundPool!!.release()
                soundPool = null
            }
            if (vibrator != null) {
                vibrator!!.cancel()
            }
            if (ringtone != null && ringtone!!.isPlaying) {
                ringtone!!.stop()
            }

            if (alarm) {
                playRingtoneAt(application, i)
            }
            if (alarmVibration) {
                // Repeat index 0 makes the waveform run until stopNoting cancels the vibrator.
                var vibrationEffect = VibrationEffect.createWaveform(vibratePattern, 0)
                vibrator?.vibrate(vibrationEffect);


            }
        } else {
            stopNoting()
        }
    }

    /**
     * Sets soundPool to null after release, so the next start builds a fresh pool.
     */
    fun stopNoting() {
        AppLogger.debug("----", "------------stopNoting------------")
        if (soundPool != null) {
            soundPool!!.stop(1)
            soundPool!!.release()
            soundPool = null
        }
        if (vibrator != null) {
            vibrator!!.cancel()
        }
        if (ringtone != null && ringtone!!.isPlaying()) {
            ringtone!!.stop()
        }
    }

    /**
     * Flips the flag, saves, and returns the new value. The final getSetting throws if setting is
     * null, even though the safe call above skipped the change.
     */
    fun toggleKeepScreenOn(): Boolean {
        setting?.setKeepScreenOn(!getSetting().isKeepScreenOn)
        saveSetting()
        return getSetting().isKeepScreenOn
    }

    fun setCelsius(flag: Boolean) {
        setting?.setCelsius(flag)
        saveSetting()
    }

    /**
     * Flips, saves and returns the flag like toggleKeepScreenOn, and throws the same way if no
     * settings are loaded.
     */
    fun toggleShowNotification(): Boolean {
        setting?.setShowNotification(!getSetting().isShowNotification)
        saveSetting()
        return getSetting().isShowNotification
    }

    /**
     * Flips, saves and returns the flag like toggleKeepScreenOn, and throws the same way if no
     * settings are loaded.
     */
    fun toggleAutoConnect(): Boolean {
        setting?.setAutoConnect(!getSetting().isAutoConnect)
        saveSetting()
        return getSetting().isAutoConnect
    }

    fun setRingtoneIndex(i: Int) {
        setting?.setRingtoneIndex(i)
        saveSetting()
    }

    /**
     * Returns true only when settings were already loaded. With a database, the load runs on a new
     * thread, so setting stays null until that thread finishes. Without one, defaults are created
     * at once. Both cases return false.
     */
    fun checkSettingIfNull(application: Context,db:AppDatabase?): Boolean {
        if (setting == null) {
            if (db != null) {
                thread(start = true) { initSetting(application, db.settingDao().load()) }
            } else {
                createDefaultSetting(application)
            }
            return false
        }
        return true
    }

    /**
     * Flips, saves and returns the flag like toggleKeepScreenOn, and throws the same way if no
     * settings are loaded.
     */
    fun toggleAlarmSound(): Boolean {
        setting?.setAlarmSound(!getSetting().isAlarmSound)
        saveSetting()
        return getSetting().isAlarmSound
    }

    /**
     * Flips, saves and returns the flag like toggleKeepScreenOn, and throws the same way if no
     * settings are loaded.
     */
    fun toggleAlarmVibration(): Boolean {
        setting?.setAlarmVibration(!getSetting().isAlarmVibration)
        saveSetting()
        return getSetting().isAlarmVibration
    }

    /**
     * Flips, saves and returns the flag like toggleKeepScreenOn, and throws the same way if no
     * settings are loaded.
     */
    fun toggleBackgroundAlarm(): Boolean {
        setting?.setBackgroundAlarm(!getSetting().isBackgroundAlarm)
        saveSetting()
        return getSetting().isBackgroundAlarm
    }

    //---------------END 提醒铃声---------------------------
}
