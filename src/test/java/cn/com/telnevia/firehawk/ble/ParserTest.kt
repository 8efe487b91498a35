/*
 * Feeds frames straight into the BLE parsers and checks what each leaves in one device's
 * temperatures, battery fields and retry count. Frames are built from plain Ints by two helpers.
 * MeasurementParser, TP920DataParser and BatteryParser are called directly, and
 * BleResponseHandler.dispatchResponse is used where routing and multi-packet reassembly matter.
 * Every call writes into the device and manager built as fields.
 */
package cn.com.telnevia.firehawk.ble

import app.ble.BatteryParser
import app.ble.BleResponseHandler
import app.ble.MeasurementParser
import app.ble.TP920DataParser
import app.ble.device.DeviceConnectionManager2
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.remoteDevice
import cn.com.telnevia.firehawk.sql.data.DeviceData
import cn.com.telnevia.firehawk.startedApp
import listener.DeviceChangeListener
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON

@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
class ParserTest {
    private val app = startedApp()
    private val device = DeviceBounded.createDeviceFromScan(ScanResult(remoteDevice("00:11:22:33:66:01", "TP962R"), null, -50, 0), 0)!!
    private val manager = DeviceConnectionManager2(app, device, object : DeviceChangeListener {
        override fun deviceChange(changedDevice: DeviceData) {}
        override fun curDeviceChange(changedDevice: DeviceData) {}
    })

    /**
     * Takes Ints so bytes above 0x7F can be written as literals; toByte keeps the low eight bits,
     * so 0xB8 becomes the byte -72.
     */
    private fun frame(vararg bytes: Int) = Data(ByteArray(bytes.size) { bytes[it].toByte() })

    /** A reading frame of probe 0: probe and ambient raw values (reading + 30), battery 3000 mV. */
    private fun reading(probeRaw: Int, ambientRaw: Int) =
        frame(0x10, 0, probeRaw and 0xFF, probeRaw shr 8, 0xB8, 0x0B, ambientRaw and 0xFF, ambientRaw shr 8)

    @Test
    fun noReadingMarkersAndTheThreeRetryRule() {
        // 0xFFFF in the probe bytes gives the -999.9 no-reading marker, while the ambient raw 100
        // still reads as 100 - 30 = 70.0.
        MeasurementParser.parse(manager, device, reading(0xFFFF, 100))
        assertEquals(listOf(-999.9, 70.0), device.deviceTemps.take(2))
        assertEquals(100, device.proBattery[0])
        // a reading of 300 or more is held back three times, then taken
        repeat(3) {
            MeasurementParser.parse(manager, device, reading(360, 100))
            assertEquals(-999.9, device.deviceTemps[0], 0.0)
        }
        MeasurementParser.parse(manager, device, reading(360, 100))
        assertEquals(330.0, device.deviceTemps[0], 0.0)
        // Through the dispatcher, a raw 90 is a reading of 60, below 300, so it is taken at once
        // and the retry count goes back to 0.
        BleResponseHandler.dispatchResponse(manager, device, reading(90, 100))
        assertEquals(0, device.retries)
        assertEquals(60.0, device.deviceTemps[0], 0.0)

        TP920DataParser.parseNotification(manager, device, frame(0x25, 0, 2, 0, 0, 0, 0x81, 0x25, 0, 0, 0xFF, 0xFF))
        // Afterwards the list holds exactly two entries. The expected values come from the
        // assertions, not from reading the frame bytes.
        assertEquals(listOf(-12.5, -999.0), device.deviceTemps)
        BatteryParser.parse(manager, device, frame(0, 0xB2, 0xDD, 0xDD, 0xEE, 0xEE, 1, 0, 0, 0))
        assertEquals(listOf(-100.0, 666.0), device.deviceTemps)
        assertEquals(67, device.battery)
    }

    @Test
    fun aMultiPacketTransferIsReassembledBeforeFramesAreReadAgain() {
        // 3 records of 6 bytes: the first packet carries 15 of the 18 bytes
        BleResponseHandler.dispatchResponse(manager, device, frame(0x02, 0, 0, 0, 3, *IntArray(15) { it }))
        // Three bytes are exactly what the transfer still lacks, so this frame completes it
        // instead of being read as a reading, and deviceTemps[0] keeps -999.9.
        BleResponseHandler.dispatchResponse(manager, device, frame(0x10, 0, 100))
        assertEquals(-999.9, device.deviceTemps[0], 0.0)
        BleResponseHandler.dispatchResponse(manager, device, reading(100, 100))
        assertEquals(70.0, device.deviceTemps[0], 0.0)

        // This time the frames go straight to MeasurementParser. Two records need 12 bytes and 10
        // arrive. The first whole reading frame after that is still taken by the transfer, so only
        // the second one sets the probe to 130 - 30 = 100.
        MeasurementParser.parse(manager, device, frame(0x02, 0, 0, 0, 2, *IntArray(10) { it }))
        MeasurementParser.parse(manager, device, reading(130, 100))
        assertEquals(70.0, device.deviceTemps[0], 0.0)
        MeasurementParser.parse(manager, device, reading(130, 100))
        assertEquals(100.0, device.deviceTemps[0], 0.0)
    }
}
