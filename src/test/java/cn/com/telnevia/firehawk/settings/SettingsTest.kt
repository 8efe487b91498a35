/*
 * Drives the settings screens through their views. These are the app-wide settings page (unit,
 * toggles, tones, pre-alarm, screen mode, language), a device's own settings page, the probe
 * timer, and the contact, warranty and FAQ pages. Each test clicks through AppHost. It then checks
 * the in-memory setting or device, what the screen shows, what the thermometer received and what
 * the database holds. Database contents are checked inside await rather than read once.
 */
package cn.com.telnevia.firehawk.settings

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import cn.com.telnevia.firehawk.AppHost
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.widget.wheel.WheelView
import cn.com.telnevia.firehawk.await
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.io
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON
import thermometer.Thermometer

@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
class SettingsTest {
    private val host = AppHost()
    /**
     * A getter, so each use reads the current setting object rather than one captured when the
     * test began.
     */
    private val setting get() = SettingDataUtil.getSetting()
    /**
     * Robolectric's drawable shadow reports which resource the icon was made from, so toggles can
     * be checked by their on or off image.
     */
    private fun icon(id: Int) = shadowOf((host.view<ImageView>(id)).drawable).createdFromResId
    private fun stored() = io { host.app.getDb().settingDao().load() }

    private fun openSettings() {
        host.activity.findViewById<View>(R.id.settings).performClick()
        host.idle()
    }

    /**
     * Opens the wheel with item, turns wheel to position and confirms with ok. Only the confirm
     * applies the pick, as the cancel case below shows.
     */
    private fun pick(item: Int, wheel: Int, position: Int, ok: Int) {
        host.click(item)
        host.view<WheelView>(wheel).currentItem = position
        host.click(ok)
    }

    @Test
    fun unitSwitchesAndTonesAreSavedShownAndSent() {
        val thermometer = Thermometer("00:11:22:33:99:01", "TP960R", 1)
        host.connect(thermometer)
        openSettings()
        host.click(R.id.bt_c)
        assertTrue(setting.isCelsius)
        // Choosing Celsius is also sent to the connected thermometer, which records 0 as its unit.
        assertEquals(0, thermometer.unit)

        assertTrue(setting.isKeepScreenOn)
        // Ids and fields pair up by the code, not by name: disconnect_notice drives
        // isKeepScreenOn, booster_alarm drives isShowNotification, ambient_temperature drives
        // isAlarmSound and attentions drives isAutoConnect.
        host.click(R.id.ibt_disconnect_notice)
        assertFalse(setting.isKeepScreenOn)
        assertEquals(R.mipmap.setting_off, icon(R.id.ibt_disconnect_notice))
        host.click(R.id.ibt_booster_alarm)
        assertFalse(setting.isShowNotification)
        assertEquals(R.mipmap.setting_off, icon(R.id.ibt_booster_alarm))
        host.click(R.id.ibt_ambient_temperature)
        assertTrue(setting.isAlarmSound)
        host.click(R.id.ibt_attentions)
        assertFalse(setting.isAutoConnect)

        pick(R.id.ll_probe_timer_right, R.id.wv_ringtone, 2, R.id.bt_wv_ringtone_ok)
        assertEquals("Bell", host.view<TextView>(R.id.tv_probe_alarm).text)
        host.click(R.id.ll_disconnect_alarm_right)
        host.view<WheelView>(R.id.wv_ringtone).currentItem = 1
        // Cancel drops the turned wheel, so settingValue stays 0.
        host.click(R.id.bt_wv_ringtone_cancel)
        assertEquals(0, setting.settingValue)
        pick(R.id.ll_temp_pre, R.id.wv_pre_alarm, 2, R.id.bt_wv_pre_ok)
        assertEquals("10°", host.view<TextView>(R.id.tv_temp_pre).text)
        // The saved row must show pre-alarm pick 2, ringtone pick 2 and the sound toggle set
        // above.
        await("settings saved") { stored().let { it.settingValues[0] == 2 && it.ringtoneIndex == 2 && it.isAlarmSound } }

        host.click(R.id.ibt_back)
        val rows = host.activity.findViewById<RecyclerView>(R.id.rvDevices)
        assertEquals("25", rows.getChildAt(0).findViewById<TextView>(R.id.tvTemp1).text)
    }

    @Test
    fun screenModeAndLanguageApplyToTheScreens() {
        openSettings()
        // light needs no new screen (the system is light), and the next choice still takes effect
        host.click(R.id.bt_screen_light)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        host.click(R.id.bt_screen_dark)
        assertEquals(2, setting.index)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        host.click(R.id.bt_screen_auto)
        assertEquals(0, setting.index)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())

        // Collects every activity created from here on, because the strings are read from the
        // newest one after the language pick.
        val created = ArrayList<Activity>()
        host.app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { created.add(activity) }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        openSettings()
        pick(R.id.ll_language, R.id.wv_language, 2, R.id.bt_wv_ok)
        host.idle()
        assertEquals(2, host.activity.localeManageUtil!!.getLanguageIndex())
        val recreated = created.last()
        // Language index 2 gives the Spanish strings, read from that new activity's resources.
        assertEquals("Mis dispositivos", recreated.getString(R.string.my_devices))
        assertEquals("Desactivada", recreated.resources.getStringArray(R.array.pre_alarm)[0])
    }

    @Test
    fun deviceSettingsToggleTheDeviceAndKeepAToneForASlot() {
        val device = host.connect(Thermometer("00:11:22:33:99:02", "TP960R", 1))
        setting.ringtoneIndex = 3
        host.rowMenu(0)
        assertEquals(R.id.homeSettingFragment, host.nav.currentDestination!!.id)

        val power = device.isEnabled
        val active = device.isActive
        // switchPower flips isEnabled, and switchEnabled flips isActive.
        host.click(R.id.switchPower)
        host.click(R.id.switchEnabled)
        assertEquals(!power, device.isEnabled)
        assertEquals(!active, device.isActive)
        // the wheel starts at the device's own position, not the app's pre-alarm
        host.click(R.id.btnPreAlarm)
        assertEquals(device.mode, host.view<WheelView>(R.id.wheelPreAlarm).currentItem)
        host.click(R.id.btnPreAlarmCancel)
        // at pre-alarm position 4 the screen shows four alarm rows, a one-probe thermometer too
        pick(R.id.btnPreAlarm, R.id.wheelPreAlarm, 4, R.id.btnPreAlarmConfirm)
        assertEquals(4, device.mode)
        // Pre-alarm position 4 reads 20° here; position 2 on the app page read 10°.
        assertEquals("20°", host.view<TextView>(R.id.tvPreAlarm).text)
        assertEquals(View.VISIBLE, host.view<View>(R.id.layoutAlarm4).visibility)
        pick(R.id.layoutAlarm4, R.id.wheelRingtone, 1, R.id.btnRingtoneConfirm)
        assertEquals("Bell", host.view<TextView>(R.id.tvAlarm4).text)
        pick(R.id.layoutAlarm1, R.id.wheelRingtone, 2, R.id.btnRingtoneConfirm)
        // Slot 1 got 2 and slot 4 got 1, while the untouched slots stay 0. The app-wide
        // ringtoneIndex of 3 set above is not copied into any slot.
        assertEquals(listOf(2, 0, 0, 1), device.alarmIndexes)
        assertEquals("Bell", host.view<TextView>(R.id.tvAlarm1).text)
        // opening the row again previews its system tone
        host.click(R.id.layoutAlarm1)
        host.click(R.id.btnRingtoneCancel)
        // Waits until the stored device has the same tones and the flipped isActive.
        await("device saved") {
            io { host.app.getDb().deviceDao().getAll() }.single { it.deviceId == device.deviceId }.let {
                it.alarmIndexes == listOf(2, 0, 0, 1) && it.isActive == !active
            }
        }
        // Turning the alarm switch clears every slot back to 0.
        host.click(R.id.switchAlarm)
        assertEquals(listOf(0, 0, 0, 0), device.alarmIndexes)
    }

    @Test
    fun theProbeTimerCountsDownOnTheTick() {
        host.connect(Thermometer("00:11:22:33:99:03", "TP960R", 1))
        host.rowMenu(1)
        host.view<WheelView>(R.id.minutePicker).currentItem = 1
        host.view<WheelView>(R.id.secondPicker).currentItem = 2
        // the wheels keep the pick over the ticks until the timer starts
        host.idle(2000)
        assertEquals(2, host.view<WheelView>(R.id.secondPicker).currentSelected)
        // Starting the timer locks the wheels and turns the button into Stop.
        host.click(R.id.startStopButton)
        assertFalse(host.view<WheelView>(R.id.hourPicker).isEnabled)
        assertEquals("Stop", host.view<Button>(R.id.startStopButton).text)
        // 1:02 less three seconds is 0:59, so the second wheel shows 59.
        host.idle(3000)
        assertEquals(59, host.view<WheelView>(R.id.secondPicker).currentSelected)
        // Another minute runs the count for slot 0 down to 0.
        host.idle(60_000)
        val device = DeviceBounded.getDevicesBounded()[0]
        assertEquals(0, device.timerCounts[0])

        // Stop unlocks the wheels and resets timerSet for slot 0; clear then returns to the device
        // list.
        host.click(R.id.startStopButton)
        assertTrue(host.view<WheelView>(R.id.hourPicker).isEnabled)
        assertEquals(0, device.timerSet[0])
        host.click(R.id.clearButton)
        assertEquals(R.id.devicesFragment, host.nav.currentDestination!!.id)
    }

    @Test
    fun contactWarrantyAndFaq() {
        openSettings()
        host.click(R.id.cl_contacts_us)
        host.click(R.id.phoneButton)
        // nextStartedActivity hands out the started intents one by one, oldest first, so each
        // check sees the intent of the click just before it.
        assertEquals("tel:1300000000", shadowOf(host.activity).nextStartedActivity.data.toString())
        host.click(R.id.websiteButton)
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.activity).nextStartedActivity.action)
        host.click(R.id.emailButton)
        assertEquals("mailto:info@company.example", shadowOf(host.activity).nextStartedActivity.data.toString())
        host.click(R.id.backButton)
        host.click(R.id.cl_product_registration)
        host.click(R.id.registerButton)
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.activity).nextStartedActivity.action)
        host.click(R.id.backButton)

        host.click(R.id.cl_faqs)
        val faq = host.view<RecyclerView>(R.id.rvFaq)
        assertEquals(18, faq.adapter!!.itemCount)
        assertEquals("Connecting", faq.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_title).text)
    }
}
