/*
 * Manages up to three BLE links, one DeviceConnectionManager2 wrapper per device, stored in a map
 * keyed by Bluetooth address. connectDevice creates or reuses a wrapper and attaches
 * connectCallback to it. When a link is ready, onConnectSuccess accepts or releases the device;
 * when a link drops or fails, handleDisconnect clears the wrapper. The send and set methods turn
 * each device's meatTempSetting strings into alarm commands and queue them on its wrapper: even
 * indices are meat probes and odd indices are ambient. initBluetooth must run first so that
 * connectBoundDevices can resolve devices that lack a BluetoothDevice.
 */
package app.ble.device

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import ble.ScanConfig
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.ble.MyBleScanManager
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.myutils.TempConverter
import command.CommandBuilder
import connection.BleConnectionCallback
import listener.ConnectionCallback
import listener.DeviceChangeListener
import listener.DfuDeviceCallback
import cn.com.telnevia.firehawk.sql.data.DeviceData
import no.nordicsemi.android.ble.data.Data
import java.util.Date

class DeviceConnectionManager(
    private val application: Application,
    val allDeviceChangeListener: DeviceChangeListener
) {

    /**
     * connectDevice keys entries by deviceId, while the callbacks look them up by
     * BluetoothDevice.address, so the two strings must match for a wrapper to be found.
     */
    private val myBleManagerMap: MutableMap<String, DeviceConnectionManager2> = mutableMapOf()

    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mainActivity: MainActivity? = null
    /**
     * When true, onDeviceReady skips onConnectSuccess, and handleDisconnect reconnects the wrapper
     * instead of removing it.
     */
    private var isConnecting = false

    val bleScanManager: MyBleScanManager = MyBleScanManager(application)
    /**
     * Gets onConnected for every accepted ready device, but gets onDisconnected only when probe
     * state 0 was 1 at the drop.
     */
    var mConnectionCallback: ConnectionCallback? = null

    private val dfuDeviceCallback: DfuDeviceCallback = object : DfuDeviceCallback {
    }

    /**
     * Passed to every wrapper; it forwards deviceChange to allDeviceChangeListener and ignores
     * curDeviceChange.
     */
    private val deviceChangeListener: DeviceChangeListener = object : DeviceChangeListener {
        override fun curDeviceChange(changedDevice: DeviceData) {
        }

        override fun deviceChange(changedDevice: DeviceData) {
            allDeviceChangeListener.deviceChange(changedDevice)
        }
    }

    /**
     * Returns null when no wrapper was created for this address or when it has already been
     * removed.
     */
    private fun findDeviceInfoWrapper(changedDevice: BluetoothDevice): DeviceConnectionManager2? {
        if (myBleManagerMap.containsKey(changedDevice.address)) {
            return myBleManagerMap[changedDevice.address]
        }
        return null
    }

    /**
     * With three wrappers in the map, connectDevice ignores new deviceIds, but wrappers already in
     * the map can still reconnect.
     */
    private fun isAtCapacity(): Boolean {
        return myBleManagerMap.size >= 3
    }

    private val dfuManager: DfuManager = DfuManager(application, dfuDeviceCallback)

    private val connectCallback: BleConnectionCallback = object : BleConnectionCallback {

        override fun onConnecting(device: BluetoothDevice) {
            AppLogger.debug("Connecting", "device:" + device.address)
        }

        override fun onDisconnecting(device: BluetoothDevice) {
            AppLogger.debug("Disconnecting", "device:" + device.address)
        }

        override fun onConnected(device: BluetoothDevice) {
            AppLogger.debug("Connected", "device:" + device.address)
        }

        override fun onDeviceReady(device: BluetoothDevice) {
            AppLogger.debug("onDeviceReady", "device:" + device.address)
            if (!isConnecting) {
                onConnectSuccess(device)
            }
        }

        // A probe state 0 of 1 is reset to 0 before the outer callback is told, so a second drop
        // does not report again; resetState runs before handleDisconnect may remove the wrapper.
        override fun onDisconnected(device: BluetoothDevice, reason: Int) {
            AppLogger.debug("Disconnected", "device:" + device.address + "   reason:" + reason)
            if (myBleManagerMap.containsKey(device.address)) {
                if (myBleManagerMap[device.address]!!.deviceData.probeStates.isNotEmpty()) {
                    val cs: Int = myBleManagerMap[device.address]!!.deviceData.probeStates.get(0)
                    AppLogger.debug("Disconnected", "device:" + device.address + " cs:" + cs)
                    if (cs == 1) {
                        myBleManagerMap[device.address]!!.deviceData.probeStates.set(0, 0)
                        mConnectionCallback?.onDisconnected(device.address, reason)
                    }
                }
                myBleManagerMap[device.address]?.resetState()
            }
            handleDisconnect(device)
        }

        override fun onFailedToConnect(device: BluetoothDevice, reason: Int) {
            AppLogger.debug("FailedToConnect", "device:" + device.address)
            handleDisconnect(device)
        }
    }

    /**
     * The scanner is initialized at construction so that stopScanning and restartScanIfIdle can
     * use it straight away.
     */
    init {
        bleScanManager.initialize()
    }

    /**
     * Only wrappers in state 3 and enabled get the unit command, which is built from the current
     * Celsius setting.
     */
    fun resendSettings() {
        for (deviceWrapper in myBleManagerMap.values) {
            if (deviceWrapper.deviceData.state == 3 && deviceWrapper.deviceData.isEnabled()) {
                deviceWrapper.enqueueWrite(CommandBuilder.buildUnitCommand(SettingDataUtil.getSetting().isCelsius))
            }
        }
    }

    private var lastScanTime: Date? = null

    /**
     * Throttled by lastScanTime: calls at 0 s and 8 s return early on the second, while a call at
     * 12 s goes ahead and resets the clock.
     */
    fun connectBoundDevices() {
        val curTime = Date()
        // Skip when the previous attempt was less than 10 seconds ago.
        if (lastScanTime != null) {
            if (curTime.time - lastScanTime!!.time <= 10000) {
                return
            }
        }
        lastScanTime = curTime
        for (device in DeviceBounded.getDevicesBounded()) {
            // Only devices that are not yet enabled are connected. If the adapter is still null
            // because initBluetooth has not run, the BluetoothDevice stays unset but connectDevice
            // is still called.
            if (!device.isEnabled()) {
                if (device.bluetoothDevice == null) {
                    mBluetoothAdapter?.let {
                        device.setBluetoothDevice(it.getRemoteDevice(device.deviceId))
                    }
                }
                connectDevice(device)
            }
        }
    }

    fun stopScanning() {
        bleScanManager.stopScan()
    }

    /**
     * Synchronized so that two callers cannot both create a wrapper for one deviceId; other
     * methods read and write the map without this lock.
     */
    @Synchronized
    fun connectDevice(deviceData: DeviceData) {
        val myBleManager: DeviceConnectionManager2?
        if (!myBleManagerMap.containsKey(deviceData.deviceId)) {
            if (isAtCapacity()) {
                return // Cannot connect to device because already at capacity.
            }
            myBleManagerMap[deviceData.deviceId] = DeviceConnectionManager2(
                application,
                deviceData,
                deviceChangeListener
            )
            // The observer is attached before the first connect so that the first link events
            // reach connectCallback.
            myBleManagerMap[deviceData.deviceId]!!.setConnectionObserver(connectCallback)
            myBleManager = myBleManagerMap[deviceData.deviceId]
            if (myBleManager == null) {
                return
            }
        } else {
            myBleManager = myBleManagerMap[deviceData.deviceId]
            if (myBleManager == null) {
                return
            }
            AppLogger.debug("connectDevice2", "deviceConnected:" + myBleManager.connectionReady)
            // The stored name is refreshed even when the link is already ready and the method
            // returns.
            myBleManager.deviceData.setDeviceName(deviceData.deviceName)
            if (myBleManager.connectionReady) {
                return
            }
        }
        myBleManager.connectDevice(deviceData)
    }

    /**
     * Reached from onDeviceReady. A device is kept only if its stored name equals one of the
     * listed entries of ScanConfig.getCommonNames; any other device is released at once.
     */
    fun onConnectSuccess(device: BluetoothDevice) {
        mConnectionCallback?.onConnected(device.address)
        val bleManager = findDeviceInfoWrapper(device)
        val deviceData = DeviceBounded.getDeviceById(device.address)
        if (bleManager != null && deviceData != null) {
            val deviceName: String = deviceData.deviceName
            if (deviceName == ScanConfig.getCommonNames()[3] ||
                deviceName == ScanConfig.getCommonNames()[5] ||
                deviceName == ScanConfig.getCommonNames()[6] ||
                deviceName == ScanConfig.getCommonNames()[7] ||
                deviceName == ScanConfig.getCommonNames()[8] ||
                deviceName == ScanConfig.getCommonNames()[9]
            ) {
                // State 3 is what resendSettings, sendIdleCommand and setTemp require before
                // writing; enabled marks the link up until handleDisconnect clears it.
                deviceData.setState(3)
                deviceData.setEnabled(true)
                // A device with one probe or none gets probe index -1, mode 0, idle, notifications
                // and all alarm values. A multi-probe device gets probe index 0 and mode 0 only.
                if (deviceData.probeCount <= 1) {
                    bleManager.deviceData.setProbeIndex(-1)
                    bleManager.enqueueWrite(CommandBuilder.buildModeCommand(0))
                    bleManager.enqueueWrite(CommandBuilder.buildIdleCommand())
                    bleManager.enableNotifications()
                    // This must follow setState(3), because setTemp returns early unless the state
                    // is 3.
                    setAllTemps(deviceData)
                } else {
                    bleManager.deviceData.setProbeIndex(0)
                    bleManager.enqueueWrite(CommandBuilder.buildModeCommand(0))
                }
            } else {
                releaseDeviceById(device.address)
            }
        } else {
            AppLogger.debug("connectSuccessFul", "bleManager||deviceData is null")
        }
    }

    /**
     * Zeroes the first two probe states where they exist, then disconnects, closes and removes the
     * wrapper; an unknown id does nothing.
     */
    fun releaseDeviceById(deviceId: String) {
        if (myBleManagerMap.containsKey(deviceId)) {
            if (myBleManagerMap[deviceId]!!.deviceData.probeStates.isNotEmpty()) {
                myBleManagerMap[deviceId]!!.deviceData.probeStates.set(0, 0)
            }
            if (myBleManagerMap[deviceId]!!.deviceData.probeStates.size > 1) {
                myBleManagerMap[deviceId]!!.deviceData.probeStates.set(1, 0)
            }
            myBleManagerMap[deviceId]!!.disconnectDevice()
            myBleManagerMap[deviceId]!!.close()
            myBleManagerMap.remove(deviceId)
        }
    }

    /**
     * Follows the same steps as releaseDeviceById, keyed by device.deviceId.
     */
    fun releaseDevice(device: DeviceData) {
        if (myBleManagerMap.containsKey(device.deviceId)) {
            if (myBleManagerMap[device.deviceId]!!.deviceData.probeStates.isNotEmpty()) {
                myBleManagerMap[device.deviceId]!!.deviceData.probeStates.set(0, 0)
            }
            if (myBleManagerMap[device.deviceId]!!.deviceData.probeStates.size > 1) {
                myBleManagerMap[device.deviceId]!!.deviceData.probeStates.set(1, 0)
            }
            myBleManagerMap[device.deviceId]!!.disconnectDevice()
            myBleManagerMap[device.deviceId]!!.close()
            myBleManagerMap.remove(device.deviceId)
        }
    }

    fun handleDisconnect(device: BluetoothDevice) {
        AppLogger.debug("disconnectOrConnectFail", "device:" + device)
        if (!isConnecting) {
            val bleManager = findDeviceInfoWrapper(device)
            if (bleManager != null) {
                // Clearing enabled takes the device out of the send loops. Pending writes are
                // dropped, and listeners are told before removal so they see the final data.
                bleManager.deviceData.setEnabled(false)
                bleManager.clearPendingWrites()
                allDeviceChangeListener.deviceChange(bleManager.deviceData)
                myBleManagerMap.remove(device.address)
            }
        } else {
            // While isConnecting is set, a dropped or failed link is retried on the same wrapper
            // instead of being torn down.
            val bleManager = findDeviceInfoWrapper(device)
            bleManager?.connectToDevice()
        }
    }

    fun initBluetooth(mContext: Context) {
        // Throws ClassCastException if the context is not a MainActivity.
        mainActivity = mContext as MainActivity
        val adapter = (mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        mBluetoothAdapter = adapter
        AppLogger.info("initialization", "mBluetoothAdapter.isEnabled:" + adapter?.isEnabled)
    }

    /**
     * The idle command goes only to enabled devices in state 3 that have exactly one probe.
     */
    fun sendIdleCommand() {
        for (obj in myBleManagerMap) {
            if (obj.value.deviceData.isEnabled() && obj.value.deviceData.state == 3 && obj.value.deviceData.probeCount == 1) {
                obj.value.enqueueWrite(CommandBuilder.buildIdleCommand())
            }
        }
    }

    /**
     * Filters only on enabled; setTemp then also requires a ready link and state 3.
     */
    fun sendAllTemps() {
        for (obj in myBleManagerMap) {
            if (obj.value.deviceData.isEnabled()) {
                setAllTemps(obj.value.deviceData)
            }
        }
    }

    fun sendAllAmbientTemps() {
        for (obj in myBleManagerMap) {
            if (obj.value.deviceData.isEnabled()) {
                setAmbientTemps(obj.value.deviceData)
            }
        }
    }

    fun sendAllMeatTemps() {
        for (obj in myBleManagerMap) {
            if (obj.value.deviceData.isEnabled()) {
                setMeatTemps(obj.value.deviceData)
            }
        }
    }

    /**
     * Walks slots 0 to probeCount*2-1. Slot i is the meat alarm of probe i/2 when i is even and
     * the ambient alarm of probe (i-1)/2 when i is odd, so probeCount 2 gives slots 0 to 3.
     */
    fun setAllTemps(d: DeviceData) {
        AppLogger.info("setAllTemp", "d:$d")
        for (i in 0 until d.probeCount * 2) {
            setTemp(i, d)
        }
    }

    /**
     * Odd slots only: probeCount 2 sends slots 1 and 3.
     */
    fun setAmbientTemps(d: DeviceData) {
        AppLogger.info("setAllTempAmbient", "d:$d")
        for (i in 0 until d.probeCount * 2) {
            if (i % 2 != 0) {
                setTemp(i, d)
            }
        }
    }

    /**
     * Even slots only: probeCount 2 sends slots 0 and 2.
     */
    fun setMeatTemps(d: DeviceData) {
        AppLogger.info("setAllTemp", "d:$d")
        for (i in 0 until d.probeCount * 2) {
            if (i % 2 == 0) {
                setTemp(i, d)
            }
        }
    }

    /**
     * Turns off the alarm for one slot. With probeCount 1, probe 0 is always used; otherwise
     * proIndex 3 maps to ambient probe 1. An unknown deviceId sends nothing.
     */
    fun setNoAlarm(deviceId: String, proIndex: Int) {
        var myBleManager: DeviceConnectionManager2
        var data: Data
        AppLogger.info("setNoAlarm", "proIndex:$proIndex")
        if (myBleManagerMap.containsKey(deviceId)) {
            if (proIndex % 2 == 0) {
                if (myBleManagerMap[deviceId]!!.deviceData.probeCount == 1) {
                    myBleManager = myBleManagerMap[deviceId]!!
                    data = CommandBuilder.buildTempAlarm(0, false, 100)
                } else {
                    myBleManager = myBleManagerMap[deviceId]!!
                    // For odd indices, integer division gives the same probe as (proIndex-1)/2;
                    // for example 3/2 is 1.
                    val probe = proIndex / 2
                    data = CommandBuilder.buildTempAlarm(probe, false, 100)
                }
            } else {
                AppLogger.info("setAmbientTemperatureAlarm", "AmbientTemperature1")
                if (myBleManagerMap[deviceId]!!.deviceData.probeCount == 1) {
                    myBleManager = myBleManagerMap[deviceId]!!
                    data = CommandBuilder.buildAmbientAlarm(0, false, 176, 215)
                } else {
                    myBleManager = myBleManagerMap[deviceId]!!
                    val probe = proIndex / 2
                    data = CommandBuilder.buildAmbientAlarm(probe, false, 176, 215)
                }
            }
            myBleManager.enqueueWrite(data)
        }
    }

    /**
     * Sends one slot's alarm from meatTempSetting[proIndex], which must have an entry at that
     * index or the lookup throws. It does nothing unless the wrapper exists, its link is ready and
     * the state is 3.
     */
    fun setTemp(proIndex: Int, device: DeviceData) {
        AppLogger.info(
            "setTemp",
            "proIndex:" + proIndex + ",DeviceData:" + device.meatTempSetting
        )
        var myBleManager: DeviceConnectionManager2
        var data: Data
        if (!myBleManagerMap.containsKey(device.deviceId) || !myBleManagerMap[device.deviceId]!!.connectionReady) {
            AppLogger.info("setTemp", "!myBleManagerList.containsKey(device.device_id)")
            return
        }
        AppLogger.info("setTemp", "deviceType:" + device.state)
        if (device.state != 3) {
            return
        }
        // An empty setting or "--" means no alarm is set, so the slot is sent with its alarm
        // disabled instead of a value.
        if (device.meatTempSetting[proIndex].isEmpty() || device.meatTempSetting[proIndex] == "--") {
            if (proIndex % 2 == 0) {
                myBleManager = myBleManagerMap[device.deviceId]!!
                data = CommandBuilder.buildTempAlarm(proIndex / 2, false, 100)
            } else {
                AppLogger.info("setAmbientTemperatureAlarm", "AmbientTemperature3")
                myBleManager = myBleManagerMap[device.deviceId]!!
                data = CommandBuilder.buildAmbientAlarm((proIndex - 1) / 2, false, 176, 215)
            }
            myBleManager.enqueueWrite(data)
            return
        }

        AppLogger.info("setTemp", "proIndex:$proIndex")
        if (proIndex % 2 == 0) {
            // A meat setting is a target, or a range preset "min_max" whose first value is sent,
            // as the probe page shows it.
            val value1 = device.meatTempSetting[proIndex].split("_")[0].toDouble()
            myBleManager = myBleManagerMap[device.deviceId]!!
            // The meat alarm's on flag follows the notification setting, while the ambient alarm
            // below follows the alarm-sound setting.
            data = CommandBuilder.buildTempAlarm(
                proIndex / 2,
                SettingDataUtil.getSetting().isShowNotification,
                TempConverter.toDeviceTemp(value1)
            )
        } else {
            // Ambient settings hold two numbers joined by "_". For "200_300", 300.0 is sent as the
            // high value and 200.0 as the low, both through toDeviceTemp. A missing "_" or a
            // non-number throws.
            val value1 = device.meatTempSetting[proIndex].split("_")[1].toDouble()
            val value2 = device.meatTempSetting[proIndex].split("_")[0].toDouble()
            AppLogger.info("setAmbientTemperatureAlarm", "ambientAlarmSwitch:" + SettingDataUtil.getSetting().isAlarmSound)
            myBleManager = myBleManagerMap[device.deviceId]!!
            data = CommandBuilder.buildAmbientAlarm(
                (proIndex - 1) / 2, SettingDataUtil.getSetting().isAlarmSound,
                TempConverter.toDeviceTemp(value1),
                TempConverter.toDeviceTemp(value2)
            )
        }
        myBleManager.enqueueWrite(data)
    }

    /**
     * Starts a scan only when none is running, so a repeated call does not stack scans.
     */
    fun restartScanIfIdle() {
        if (!bleScanManager.scanState().isScanning()) {
            bleScanManager.startScan()
        }
    }
}
