/*
 * End-to-end Bluetooth tests on a started app that talk to a Thermometer: scanning and picking,
 * connecting and reading, the frames written for targets and alarms, a name found only in raw
 * scan-response bytes, the scan list's rows and dialog, the add-device notice, and disconnect
 * handling. Each test uses its own address, and its own AppHost since JUnit makes a new instance
 * per test. Frames are compared as lists of ints, masked with 0xFF where a byte can be 0x80 or
 * above, since Kotlin bytes are signed.
 */
package cn.com.telnevia.firehawk.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.com.telnevia.firehawk.AppHost
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.adapter.ScanDeviceAdapter
import cn.com.telnevia.firehawk.activity.dialog.AddDeviceNoticeDialog
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.remoteDevice
import cn.com.telnevia.firehawk.sql.data.DeviceData
import listener.ConfirmDialogListener
import no.nordicsemi.android.support.v18.scanner.ScanResult as NordicScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner
import thermometer.Thermometer

@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
class BleTest {
    private val host = AppHost()
    /**
     * Binds and checks the device came up enabled before the test goes on.
     */
    private fun connected(thermometer: Thermometer): DeviceData = host.bind(thermometer).also { assertTrue(it.isEnabled) }

    @Test
    fun aFoundThermometerIsPickedBoundConnectedAndRead() {
        // An advertiser named XYZ sits beside the TP960R; only the TP960R reaches the pending
        // list.
        Thermometer("00:11:22:33:55:00", "XYZ", 1).advertise()
        val thermometer = Thermometer("00:11:22:33:55:01", "TP960R", 1)
        thermometer.advertise()
        host.idle()
        assertEquals(listOf(thermometer.address), DeviceBounded.getPendingDevices().map { it.deviceId })

        host.activity.findViewById<View>(R.id.addDevice).performClick()
        host.idle()
        val list = host.activity.mainModel.scanDeviceDialog.requireView().findViewById<RecyclerView>(R.id.rvDevices)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnTp960).performClick()
        host.idle()
        assertNotNull(DeviceBounded.getDeviceById(thermometer.address))
        assertTrue(DeviceBounded.getPendingDevices().isEmpty())

        // Once bound, a new advertisement is what lets the app connect, given two seconds.
        thermometer.advertise()
        host.idle(2000)
        val device = DeviceBounded.getDeviceById(thermometer.address)!!
        assertEquals(3, device.state)
        // No mask is needed here: 0x18 and 0 are below 0x80.
        assertEquals(listOf(0x18, 0), thermometer.written[0].map { it.toInt() })

        thermometer.temps[0] = 60.0
        thermometer.notifyReadings()
        host.idle()
        assertEquals(60.0, device.deviceTemps[0], 0.0)
        assertEquals(100, device.proBattery[0])
        val rows = host.activity.findViewById<RecyclerView>(R.id.rvDevices)
        // The row is found by its text rather than its position; 60 °C shows as 140, since 60 × 9
        // / 5 + 32 = 140, and the second field's 86 matches the Thermometer's 30 °C at index 1,
        // since 30 × 9 / 5 + 32 = 86.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTemp1).text == "140" }
        assertEquals("86", row.findViewById<TextView>(R.id.tvTemp2).text)
    }

    @Test
    fun aTwoProbeThermometerIsReadProbeByProbeAndGetsItsSettings() {
        val thermometer = Thermometer("00:11:22:33:55:02", "TP962R", 2)
        thermometer.temps[2] = 45.0
        val device = connected(thermometer)
        host.idle()
        // Only index 2 was set; the other three values are the Thermometer's defaults.
        assertEquals(listOf(25.0, 30.0, 45.0, 30.0), device.deviceTemps)
        assertEquals(99, device.battery)
        assertEquals(-1, device.probeIndex)
        // probe 1 asked for, status, setting, then the four alarm slots one at a time
        assertEquals(listOf(0x18, 0x01, 0x06, 0x09, 0x04, 0x84, 0x04, 0x84), thermometer.written.map { it[0].toInt() and 0xFF })

        thermometer.temps[0] = 70.0
        thermometer.notifyReadings()
        host.idle()
        assertEquals(70.0, device.deviceTemps[0], 0.0)
    }

    @Test
    fun targetsAndAlarmsWriteTheFramesTheThermometerTakes() {
        val thermometer = Thermometer("00:11:22:33:55:03", "TP960R", 1)
        val device = connected(thermometer)
        // Cleared so the connect-time writes do not count, leaving the target frame as the only
        // one.
        thermometer.written.clear()
        device.meatTempSetting[0] = "60"
        host.activity.mainModel.syncTempSetting(0, device)
        host.idle()
        assertEquals(listOf(0x04, 0, 1, 90, 0), thermometer.written.single().map { it.toInt() and 0xFF })
        // The Thermometer reads the frame back to the same target string.
        assertEquals("60", thermometer.targets[0])

        host.activity.mainModel.alarmController.setNoAlarm(device.deviceId, 1)
        host.activity.mainModel.resetAlarmController()
        host.idle()
        // Index 1 because the target frame from above is still index 0.
        assertEquals(listOf(0x84, 0, 0, 176, 0, 215, 0), thermometer.written[1].map { it.toInt() and 0xFF })
        assertEquals(1, thermometer.unit)
        // its answer to the unit set the device's index; writes queued after it still go out one by one
        thermometer.written.clear()
        host.activity.mainModel.syncTempSetting(0, device)
        host.activity.mainModel.syncTempSetting(1, device)
        host.idle()
        // Here slot 0 writes an 0x04 frame and slot 1 an 0x84 frame, each as its own write.
        assertEquals(listOf(0x04, 0x84), thermometer.written.map { it[0].toInt() and 0xFF })
    }

    @Test
    fun aNameOnlyInTheScanResponseIsReadFromItsRawBytes() {
        // 31 bytes of advertising (flags, then nothing), then the scan response: flags and the name
        val bytes = ByteArray(62)
        byteArrayOf(2, 1, 6).copyInto(bytes)
        (byteArrayOf(2, 1, 6, 7, 9) + "TP962R".toByteArray()).copyInto(bytes, 31)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:55:06")
        // Android's parser stops at the first zero length byte, so this ScanRecord never holds the
        // name; the app has to find it in the raw bytes.
        val result = ScanResult(device, ScanRecord.parseFromBytes(bytes), -50, System.nanoTime())
        // Calls every registered callback directly, over a copy, so a callback that changes the
        // registrations does not alter the list being walked.
        Shadow.extract<ShadowBluetoothLeScanner>(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks
            .toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        host.idle()
        assertEquals(listOf("TP962R"), DeviceBounded.getPendingDevices().map { it.deviceName })
    }

    @Test
    fun theScanListShowsEachRowsOwnImageAndSurvivesTheActivityMadeAgain() {
        val picked = ArrayList<String>()
        val adapter = ScanDeviceAdapter(arrayListOf(DeviceBounded.createDeviceFromScan(
            NordicScanResult(remoteDevice("00:11:22:33:55:07", "I61"), null, -50, 0), 0)!!),
            object : ScanDeviceAdapter.ScanDeviceClickListener {
                override fun onDeviceClick(device: DeviceData) { picked.add(device.deviceName) }
            })
        val holder = adapter.onCreateViewHolder(FrameLayout(host.activity), 0)
        adapter.onBindViewHolder(holder, 0)
        // The same holder is rebound after setData, so the image's visibility must be set on every
        // bind: visible for the I61 row, gone for the TP962R row.
        assertEquals(View.VISIBLE, holder.binding.ivAltDevice.visibility)
        adapter.setData(arrayListOf(DeviceBounded.createDeviceFromScan(
            NordicScanResult(remoteDevice("00:11:22:33:55:08", "TP962R"), null, -50, 0), 0)!!))
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.GONE, holder.binding.ivAltDevice.visibility)
        holder.binding.layoutItem.performClick()
        assertEquals(listOf("TP962R"), picked)

        host.activity.findViewById<View>(R.id.addDevice).performClick()
        host.idle()
        // Recreating with the scan dialog open; the dialog must come back added under its tag.
        host.controller.recreate()
        host.idle()
        assertTrue(host.dialog("ScanDeviceDialog") != null)
    }

    @Test
    fun theAddDeviceNoticeShowsItsTextsAndReportsTheConfirm() {
        var confirmed = false
        val notice = AddDeviceNoticeDialog()
        notice.setContent("Notice", "Hold the button", object : ConfirmDialogListener {
            override fun allowOnClick() { confirmed = true }
            override fun refuseOnClick() {}
        })
        notice.show(host.activity.supportFragmentManager, "AddDeviceNoticeDialog")
        // The idle lets the show transaction run, so the binding exists before it is read.
        host.idle()
        assertEquals("Hold the button", notice.binding.tvContent.text)
        notice.binding.btnConfirm.performClick()
        assertTrue(confirmed)
    }

    @Test
    fun aDisconnectIsReportedOnceAndTheDeviceReconnects() {
        val thermometer = Thermometer("00:11:22:33:55:04", "TP960R", 1)
        val device = connected(thermometer)
        thermometer.dropLink()
        host.idle()
        assertFalse(device.isEnabled)
        assertEquals(0, device.probeStates[0])
        // The notice waits: only after 10 s of looper time are the disconnected id and the
        // OthersDialog set.
        host.idle(10_000)
        assertEquals(thermometer.address, host.activity.mainModel.disconnectedDeviceId)
        assertTrue(host.activity.supportFragmentManager.findFragmentByTag("OthersDialog")!!.isAdded)

        // connectBoundDevices tries again once 10 s of wall-clock time have passed since its last try
        Thread.sleep(10_000)
        // The test therefore takes over ten real seconds; the 1.5 s idle then runs the retry and
        // its reconnect.
        host.idle(1500)
        assertTrue(device.isEnabled)
        assertEquals("", host.activity.mainModel.disconnectedDeviceId)
    }

    @Test
    fun aDeviceBackWithinTenSecondsRaisesNoDisconnectNotice() {
        val thermometer = Thermometer("00:11:22:33:55:05", "TP960R", 1)
        val device = connected(thermometer)
        thermometer.dropLink()
        host.idle(3000)
        // Back 3 s after the drop; the further 9 s carry the clock to 12 s, past the 10 s at which
        // the previous test's notice appeared, so a pending notice would have fired.
        thermometer.advertise()
        host.idle(9000)
        assertTrue(device.isEnabled)
        assertEquals("", host.activity.mainModel.disconnectedDeviceId)
        assertEquals(null, host.activity.supportFragmentManager.findFragmentByTag("OthersDialog"))
    }
}
