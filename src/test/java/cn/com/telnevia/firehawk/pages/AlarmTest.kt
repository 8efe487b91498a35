/*
 * Exercises the alarm paths end to end under Robolectric. Each test connects a Thermometer through
 * AppHost, sets targets or ranges on the bound device, feeds readings and lets the main looper
 * run. It then checks the main model's current alarms, the dialogs found by tag, the vibrator and
 * the notifications. Targets go into meatTempSetting as text, either a single value or a low_high
 * pair, and reach the model through syncTempSetting before the first reading. The last test calls
 * DeviceStatusUpdater.updateCookingEstimate directly, one call per sample.
 */
package cn.com.telnevia.firehawk.pages

import android.app.NotificationManager
import android.content.Context
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import cn.com.telnevia.firehawk.AppHost
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.myutils.DeviceStatusUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
class AlarmTest {
    /**
     * JUnit builds a new instance for every test method, so each test starts with its own AppHost.
     */
    private val host = AppHost()
    private val model get() = host.activity.mainModel
    private val vibrator: Vibrator get() =
        (host.app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator

    /**
     * Fills slot 0 (probe) and slot 1 (ambient) of temps and announces them. It then idles, so the
     * app's handling, dialogs and vibration settle before the asserts run.
     */
    private fun reading(thermometer: Thermometer, probe: Double, ambient: Double = 30.0) {
        thermometer.temps[0] = probe
        thermometer.temps[1] = ambient
        thermometer.notifyReadings()
        host.idle()
    }

    private fun confirm(tag: String) {
        host.dialog(tag)!!.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        host.idle()
    }

    @Test
    fun aTargetRaisesThePreAlarmThenTheTargetAlarmOnceEach() {
        val thermometer = Thermometer("00:11:22:33:88:01", "TP960R", 1)
        val device = host.connect(thermometer)
        SettingDataUtil.getSetting().ringtoneIndex = 2
        device.meatTempSetting[0] = "60"
        model.syncTempSetting(0, device)
        reading(thermometer, 40.0)
        assertNull(model.curAlarm)

        // 55 sits close enough below the target of 60 to raise type 2, the pre-alarm, with its
        // dialog and vibration; crossing 60 later raises type 1.
        reading(thermometer, 55.0)
        assertEquals(2, model.curAlarm!!.alarmType)
        // the same alarm at another reading is one alarm, in a set too
        assertEquals(1, hashSetOf(model.curAlarm!!, model.curAlarm!!.copy(curTemp = 56.0)).size)
        assertNotNull(host.dialog("ProDialog"))
        assertTrue(shadowOf(vibrator).isVibrating)

        // Cleared first, so single() sees only the command sent by the confirm click; masking with
        // 0xFF then compares the bytes as unsigned values.
        thermometer.written.clear()
        confirm("ProDialog")
        assertEquals(listOf(0x04, 0, 0, 100, 0), thermometer.written.single().map { it.toInt() and 0xFF })
        assertNull(model.curAlarm)
        assertFalse(shadowOf(vibrator).isVibrating)
        // The reading is still near the target, but the confirmed pre-alarm is not raised again;
        // the same holds for type 1 once confirmed.
        reading(thermometer, 56.0)
        assertNull(model.curAlarm)

        reading(thermometer, 61.0)
        assertEquals(1, model.curAlarm!!.alarmType)
        confirm("ProDialog")
        reading(thermometer, 62.0)
        assertNull(model.curAlarm)
    }

    @Test
    fun leavingTheAmbientRangeAndTheFixedLimitsRaiseTheirAlarms() {
        val thermometer = Thermometer("00:11:22:33:88:02", "TP960R", 1)
        val device = host.connect(thermometer)
        device.meatTempSetting[1] = "100_120"
        device.alarmFlags[1] = 1
        model.syncTempSetting(1, device)
        reading(thermometer, 25.0, 110.0)
        assertNull(host.dialog("AmbientDialog"))
        // 130 lies above the ambient range 100_120 set on slot 1, while 110, inside the range,
        // stayed quiet.
        reading(thermometer, 25.0, 130.0)
        assertNotNull(host.dialog("AmbientDialog"))
        assertEquals(1, model.curAlarm!!.probe)

        // A probe reading of 101 brings the separate over-temperature alarm, type 4, which is kept
        // in curOverTempAlarm rather than in curAlarm.
        reading(thermometer, 101.0, 130.0)
        assertEquals(4, model.curOverTempAlarm!!.alarmType)
        assertNotNull(host.dialog("OverTempDialog"))
    }

    @Test
    fun aRangeOnAProbeKeepsTheTicksRunningAndLeavingItRaisesTheAlarm() {
        val thermometer = Thermometer("00:11:22:33:88:06", "TP962R", 2)
        val device = host.connect(thermometer)
        device.meatTempSetting[0] = "54.4_65.6"
        model.syncTempSetting(0, device)
        reading(thermometer, 60.0)
        // Two seconds of ticks with 60 inside 54.4_65.6 must not raise the dialog; the reading of
        // 70, above the range, does.
        host.idle(2000)
        assertNull(host.dialog("ProDialog"))
        reading(thermometer, 70.0)
        assertNotNull(host.dialog("ProDialog"))
        assertEquals(0, model.curAlarm!!.probe)
    }

    @Test
    fun lowBatteryWarnsOncePerSlotAndAnUnpluggedProbeIsNoticedAfterTenSeconds() {
        val thermometer = Thermometer("00:11:22:33:88:03", "TP960R", 1)
        host.connect(thermometer)
        thermometer.probeVoltage = 2300
        reading(thermometer, 25.0)
        assertNotNull(host.dialog("LowBatteryDialog"))
        confirm("LowBatteryDialog")
        reading(thermometer, 25.0)
        assertNull(host.dialog("LowBatteryDialog"))

        // After this raw notification the OthersDialog is absent at 9 s of looper time and present
        // by 10.5 s.
        thermometer.notify(byteArrayOf(0x12, 0, 0))
        host.idle(9000)
        assertNull(host.dialog("OthersDialog"))
        host.idle(1500)
        assertNotNull(host.dialog("OthersDialog"))
    }

    @Test
    fun bothProbesLowInOneReadingShowOneLowBatteryDialog() {
        val thermometer = Thermometer("00:11:22:33:88:07", "TP962R", 2)
        host.connect(thermometer)
        thermometer.probeVoltage = 2300
        reading(thermometer, 25.0)
        assertNotNull(host.dialog("LowBatteryDialog"))
    }

    @Test
    fun inTheBackgroundAnAlarmIsANotificationAndItsDialogComesBackOnReturn() {
        val thermometer = Thermometer("00:11:22:33:88:04", "TP960R", 1)
        val device = host.connect(thermometer)
        device.meatTempSetting[0] = "60"
        model.syncTempSetting(0, device)
        // Stopping the activity first sends the alarm to a notification instead of a dialog. After
        // start and resume, the dialog shows and the notification is removed.
        host.controller.pause().stop()
        reading(thermometer, 61.0)
        assertNull(host.dialog("ProDialog"))
        val notifications = host.app.getSystemService(NotificationManager::class.java)
        assertEquals(1, shadowOf(notifications).allNotifications.size)

        host.controller.start().resume()
        host.idle()
        assertNotNull(host.dialog("ProDialog"))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun theCookingEstimateFollowsTheTemperatureRise() {
        val thermometer = Thermometer("00:11:22:33:88:05", "TP960R", 1)
        val device = host.connect(thermometer)
        device.meatTempSetting[0] = "90"
        device.deviceTemps[0] = 20.0
        DeviceStatusUpdater.updateCookingEstimate(device)
        // With one sample and no rise yet there is no estimate, so the value is -1.
        assertEquals(-1, device.leftTime[0])
        // rising 0.5 °F a second: waits for a rise, for 5 °F more, then estimates from 120 samples
        var f = 68.0
        // 131 steps lift 68 °F to 133.5 °F, about 56.4 °C. The target of 90 °C is 194 °F, which
        // leaves 60.5 °F to go; at 0.5 °F a second that is about 121 s, inside 100..140.
        repeat(131) {
            f += 0.5
            // deviceTemps holds Celsius, so each °F value is converted back.
            device.deviceTemps[0] = (f - 32) / 1.8
            DeviceStatusUpdater.updateCookingEstimate(device)
        }
        assertTrue(device.leftTime[0] in 100..140)
        // At 91 the target of 90 is passed, so no time is left and the value is 0. With the target
        // set to -- there is no estimate, and the value is -1.
        device.deviceTemps[0] = 91.0
        DeviceStatusUpdater.updateCookingEstimate(device)
        assertEquals(0, device.leftTime[0])
        device.meatTempSetting[0] = "--"
        DeviceStatusUpdater.updateCookingEstimate(device)
        assertEquals(-1, device.leftTime[0])
    }
}
