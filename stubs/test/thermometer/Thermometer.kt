/*
 * Stand-in for the hardware: a Bluetooth LE cooking thermometer, played under Robolectric's
 * Bluetooth shadows. It is not the device's firmware, only enough of it for the app's own scan,
 * connect, write and parse code to run: it advertises its name to every running scan, offers the
 * GATT service of the profile the app picks for it (ble.UuidSetC), answers each frame the app
 * writes with the reply the app's parsers read, and notifies its readings in their format.
 */
package thermometer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import app.ble.BleUuids
import ble.UuidSetC
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

/**
 * One thermometer: [name] is what it advertises, [probes] how many probes it has. [temps] holds a
 * probe reading and its ambient reading per probe (-999.9: nothing plugged), [targets] what the
 * app set per slot, [written] every frame the app wrote.
 */
class Thermometer(val address: String, val name: String, val probes: Int) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    val temps = DoubleArray(probes * 2) { if (it % 2 == 0) 25.0 else 30.0 }
    val targets = arrayOfNulls<String>(probes * 2)
    val written = ArrayList<ByteArray>()
    var probeVoltage = 3000
    var unit = -1
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private val profile = UuidSetC()
    private val service = BluetoothGattService(profile.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val write = characteristic(profile.getWriteUuid(), BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val control = characteristic(profile.getControlUuid(), BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val measurement = characteristic(BleUuids.toBleUuid("FF03"),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ).apply {
        value = "3.0.0V".toByteArray()
    }

    init {
        shadowOf(device).setName(name)
        listOf(write, control, measurement).forEach { service.addCharacteristic(it) }
        // the link comes up as soon as the app opens a GATT connection to this address
        shadowOf(device).setGattConnectionInterceptor { gatt -> handler.post { accept(gatt) } }
    }

    /** Sends one advertisement to every scan that is running. */
    fun advertise() {
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // No scan record is built and the signal strength is always -50, so the advertised name
        // reaches the app only as the device name set in init.
        val result = ScanResult(device, null, -50, System.nanoTime())
        scanner.scanCallbacks.toList().forEach { it.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Notifies each probe's reading and its battery, as the thermometer does every second. */
    fun notifyReadings() {
        // Nothing here repeats this on a timer: each call sends one round, one frame per probe.
        for (probe in 0 until probes) {
            notify(byteArrayOf(0x10, probe.toByte()) + temp(temps[probe * 2]) + le(probeVoltage) + temp(temps[probe * 2 + 1]))
        }
    }

    /** Sends a raw frame on the notification characteristic. */
    fun notify(frame: ByteArray) = handler.post {
        control.value = frame
        gatt?.let { appCallback?.onCharacteristicChanged(it, control, frame) }
    }

    /** The link drops, as when the thermometer goes out of range. */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
        gatt = null
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow: ShadowBluetoothGatt = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        listOf(control, measurement).forEach { shadow.allowCharacteristicNotification(it) }
        appCallback = shadow.gattCallback
        shadow.setGattCallback(Link(appCallback!!))
        this.gatt = gatt
        shadow.notifyConnection(address)
    }

    /** What the thermometer answers to each frame the app writes (byte 0: the command). */
    private fun answer(frame: ByteArray) {
        written.add(frame)
        when (frame[0].toInt() and 0xFF) {
            0x18 -> {
                notify(byteArrayOf(0x18))
                // a two-probe thermometer then starts its read sequence with probe 0
                if (probes > 1) notify(sample(0))
            }
            0x01 -> notify(sample(frame[1].toInt()))
            0x06 -> notify(byteArrayOf(0x06, 3))
            0x09 -> notify(byteArrayOf(0x09))
            0x04 -> {
                targets[frame[1] * 2] = if (frame[2].toInt() == 1) "${u16(frame, 3) - 30}" else null
                notify(byteArrayOf(0x04))
            }
            0x84 -> {
                targets[frame[1] * 2 + 1] = if (frame[2].toInt() == 1) "${u16(frame, 5) - 30}_${u16(frame, 3) - 30}" else null
                notify(byteArrayOf(0x84.toByte()))
            }
            0x14 -> {
                unit = frame[1].toInt()
                notify(byteArrayOf(0x14, frame[1]))
            }
            0x13 -> notify(byteArrayOf(0x13, 0))
        }
    }

    private fun sample(probe: Int) =
        byteArrayOf(0x01) + temp(temps[probe * 2]) + le(probeVoltage) + temp(temps[probe * 2 + 1])

    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState).also {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) this@Thermometer.gatt = null
            }
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicRead(gatt, c, status)
        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, c, value, status)
        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val frame = c.value.clone()
            app.onCharacteristicWrite(gatt, c, status)
            if (c.uuid == write.uuid) handler.post { answer(frame) }
        }
        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, d, status)
        override fun onDescriptorRead(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorRead(gatt, d, status)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyUpdate(gatt, txPhy, rxPhy, status)
        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyRead(gatt, txPhy, rxPhy, status)
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)
        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) = app.onReliableWriteCompleted(gatt, status)
        override fun onServiceChanged(gatt: BluetoothGatt) = app.onServiceChanged(gatt)
    }

    private companion object {
        fun characteristic(uuid: UUID, properties: Int) =
            BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            }

        /** A reading as the thermometer sends it: 16 bits little-endian, 30 added; 0xFFFF when there is none. */
        fun temp(t: Double) = if (t <= -999) byteArrayOf(-1, -1) else le(Math.round(t + 30).toInt())

        fun le(v: Int) = byteArrayOf((v and 0xFF).toByte(), (v shr 8 and 0xFF).toByte())

        fun u16(frame: ByteArray, at: Int) = (frame[at].toInt() and 0xFF) or (frame[at + 1].toInt() and 0xFF shl 8)
    }
}
