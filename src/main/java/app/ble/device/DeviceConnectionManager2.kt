/*
 * Manages one BLE peripheral over a Nordic BleManager connection. Service discovery picks primary
 * and secondary characteristics using UUIDs chosen by deviceType, and initialize then subscribes
 * to the control characteristic. Each notification goes through handleNotification, which hands
 * the data to a parser chosen by the device name, keeps the DeviceData it returns and reports it
 * to the listener. Outgoing data passes through pendingWrites, where only the head item is written
 * and each finished write starts the next one. Both main-looper handlers and parseMeasurement also
 * change deviceData and notify the same listener.
 */
package app.ble.device

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.ble.BatteryParser
import app.ble.BleResponseHandler
import app.ble.BleUuids
import app.ble.MeasurementParser
import app.ble.SecondaryUuids
import app.ble.TP920DataParser
import listener.DeviceChangeListener
import cn.com.telnevia.firehawk.sql.data.DeviceData
import ble.ScanConfig
import ble.UuidProvider
import ble.UuidSetA
import ble.UuidSetB
import ble.UuidSetC
import ble.UuidSetD
import cn.com.telnevia.firehawk.myutils.AppLogger
import java.util.ArrayList
import java.util.UUID
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.data.Data

/**
 * 单设备 BLE 连接管理器
 *
 * 负责：GATT 连接建立、服务发现、数据收发、通知解析、协议分发。
 * 通知数据按设备名委托给各解析器处理。
 */
@SuppressLint("MissingPermission")
class DeviceConnectionManager2(
    application: Application,
    deviceData: DeviceData,
    private val stateChangeListener: DeviceChangeListener
) : BleManager(application) {

    /**
     * Chosen once from the constructor's deviceType. connectDevice later replaces deviceData but
     * not this profile, so the UUIDs below stay fixed. Type 0 and any unlisted value both get
     * UuidSetD.
     */
    private val deviceProfile: UuidProvider = when (deviceData.deviceType) {
        0 -> UuidSetD()
        1, 2 -> UuidSetB()
        3 -> UuidSetC()
        else -> UuidSetD()
    }

    private var bluetoothAdapter: BluetoothAdapter? = null
    private val dataParser: UuidSetA = UuidSetA()

    var deviceData: DeviceData = deviceData
        private set

    private val serviceUuid: UUID = deviceProfile.getServiceUuid()
    private val writeUuid: UUID = deviceProfile.getWriteUuid()
    private val controlUuid: UUID = deviceProfile.getControlUuid()
    /**
     * The notify UUID is FF03 for every profile.
     */
    private val notifyUuid: UUID = BleUuids.toBleUuid("FF03")

    /**
     * Set by isRequiredServiceSupported during discovery. They stay null when the primary service
     * or a characteristic is missing, and the methods that use them then do nothing through ?.let.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var controlCharacteristic: BluetoothGattCharacteristic? = null

    private var secondaryWriteCharacteristic: BluetoothGattCharacteristic? = null
    private var secondaryNotifyCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * The head item is the write in progress. Items behind it wait until handleWriteCallback or
     * message 11 removes the head and writes the next one.
     */
    private val pendingWrites = ArrayList<Data>()
    var connectionReady = false
        private set
    private val mainHandler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Message 11 removes the head of pendingWrites and writes the next item, the same step
            // that handleWriteCallback takes.
            if (msg.what == 11) {
                pendingWrites.removeAt(0)
                if (pendingWrites.size > 0) writeData(pendingWrites[0])
            }
        }
    }

    private val notifyCallback = DataReceivedCallback { device, data -> handleNotification(device, data) }
    private val logCallback = DataReceivedCallback { _, data ->
        AppLogger.debug("notificationDataCallback", "data:$data")
    }
    private val stateHandler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Message 0 marks temperature slots 0 and 1 invalid, and message 1 marks slots 2 and
            // 3, so deviceTemps needs at least four entries. Any other message code is ignored.
            if (msg.what == 0 || msg.what == 1) {
                // 将对应通道的读数置为无效值
                val temps = this@DeviceConnectionManager2.deviceData.deviceTemps
                if (msg.what == 0) { temps[0] = -999.9; temps[1] = -999.9 }
                else { temps[2] = -999.9; temps[3] = -999.9 }
                stateChangeListener.deviceChange(this@DeviceConnectionManager2.deviceData)
            }
        }
    }

    init {
        bluetoothAdapter = (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    // ── 连接 ──

    fun connectDevice(target: DeviceData) {
        AppLogger.debug("connectDevice", "deviceData:$target")
        // The target replaces deviceData before connecting, so connectToDevice uses its
        // bluetoothDevice. If that device is null, no connect request is queued.
        deviceData = target
        connectToDevice()
    }

    fun disconnectDevice() { disconnect().enqueue() }

    fun resetState() {
        MeasurementParser.reset()
        // After this, writeData does nothing until a new discovery sets writeCharacteristic again.
        // The notify and secondary characteristics keep their values.
        writeCharacteristic = null; controlCharacteristic = null; clearPendingWrites()
    }

    fun enableNotifications() {
        // Despite its name, this does one read of the notify characteristic and passes the value
        // to parseMeasurement. It does nothing until discovery has set that field.
        notifyCharacteristic?.let { readCharacteristic(it).with { device, data -> parseMeasurement(device, data) }.enqueue() }
    }

    fun connectToDevice() {
        deviceData.bluetoothDevice?.let { connect(it).enqueue() }
    }

    fun enqueueWrite(data: Data) {
        pendingWrites.add(data)
        // Only an item added to an empty queue is written at once. Example: enqueuing A writes A,
        // enqueuing B makes it wait, and A's callback then removes A and writes B.
        if (pendingWrites.size == 1) writeData(data)
    }

    fun clearPendingWrites() { pendingWrites.clear() }

    override fun onServicesInvalidated() { super.onServicesInvalidated() }

    // ── 此处仅处理 GATT 操作及数据解析委托 ──

    override fun initialize() {
        // Runs only after isRequiredServiceSupported returned true, so controlCharacteristic is
        // not null here. Its notifications are routed to handleNotification.
        setNotificationCallback(controlCharacteristic).with(notifyCallback)
        enableNotifications(controlCharacteristic).enqueue()
    }

    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        val primaryService: BluetoothGattService? = gatt.getService(serviceUuid)
        primaryService?.let {
            writeCharacteristic = it.getCharacteristic(writeUuid)
            notifyCharacteristic = it.getCharacteristic(notifyUuid)
            controlCharacteristic = it.getCharacteristic(controlUuid)
        }
        val secondaryService: BluetoothGattService? = gatt.getService(SecondaryUuids.getServiceUuid())
        secondaryService?.let {
            secondaryWriteCharacteristic = it.getCharacteristic(SecondaryUuids.getWriteUuid())
            secondaryNotifyCharacteristic = it.getCharacteristic(SecondaryUuids.getNotifyUuid())
        }
        // Ready requires the write and control characteristics from the primary service, and the
        // write characteristic must have PROPERTY_WRITE. Notify and secondary
        // characteristics do not affect readiness.
        connectionReady = writeCharacteristic != null && controlCharacteristic != null
                && (writeCharacteristic?.let { (it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 } ?: false)
        return connectionReady
    }

    /**
     * When discovery did not make the connection ready, the GATT cache is cleared on disconnect.
     * The next connection then discovers services again instead of reusing the cached ones.
     */
    override fun shouldClearCacheWhenDisconnected(): Boolean = !connectionReady

    // ── 写数据 ──

    private fun writeData(data: Data) {
        writeCharacteristic?.let {
            AppLogger.info("write", "data:$data")
            // The write callback runs once this request is sent and moves the queue forward.
            writeCharacteristic(it, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).with(::handleWriteCallback).enqueue()
        }
    }

    private fun handleWriteCallback(bluetoothDevice: BluetoothDevice, data: Data) {
        AppLogger.debug("writeDataCallback", "data:$data")
        // Every finished write advances the queue, whatever the device's index.
        if (pendingWrites.size > 0) {
            pendingWrites.removeAt(0)
            if (pendingWrites.size > 0) writeData(pendingWrites[0])
        }
    }

    // ── 通知处理 → 按设备名分发给各解析器 ──

    private fun handleNotification(bluetoothDevice: BluetoothDevice, data: Data) {
        AppLogger.debug("notificationDataCallback", "bluetoothDevice:$bluetoothDevice   data:$data")

        // Indexes up to 9 are read from the common names, so that list needs ten entries. The
        // branches are tried in order. A name that matches none of them leaves deviceData
        // unchanged, but the listener is still called.
        val name = deviceData.getDeviceName()
        val names = ScanConfig.getCommonNames()
        val isTP = name == names[0] || name == names[4]
        val isBattery = name == names[1] || name == names[2]
        val isMeasurementDevice = name == names[3] || name == names[6] || name == names[7] || name == names[8] || name == names[9]

        when {
            isTP -> deviceData = TP920DataParser.parseNotification(this, deviceData, data)
            isBattery -> deviceData = BatteryParser.parse(this, deviceData, data)
            isMeasurementDevice -> deviceData = MeasurementParser.parse(this, deviceData, data)
            name == names[5] -> deviceData = BleResponseHandler.dispatchResponse(this, deviceData, data)
        }
        stateChangeListener.deviceChange(deviceData)
    }

    private fun parseMeasurement(bluetoothDevice: BluetoothDevice, data: Data) {
        // Example: "12.3.4V" becomes "12.3.4" and splits into 12, 3 and 4, giving 12 + 0.3 + 0.04
        // = 12.34. Input with fewer than three parts is ignored, parts after the third are
        // dropped, and a non-numeric part makes toInt throw.
        var raw = data.getStringValue(0)
        raw = raw?.replace("V", "", false)
        val split = raw?.split(".")
        if (split != null && split.size >= 3) {
            val value = split[0].toInt() + split[1].toInt() * 0.1 + split[2].toInt() * 0.01
            deviceData.setTemperature(value)
            stateChangeListener.deviceChange(deviceData)
        }
    }
}
