/*
 * A singleton that keeps the in-memory registry of bound BLE devices, the currently selected
 * device and two side lists, and writes device snapshots to the local database on background
 * threads. Scan results become DeviceData in createDeviceFromScan, and checkAndAddDevice then
 * either merges them into the registry or parks them in pendingDevices. Every merge goes through
 * addOrUpdateDevice, which updates an existing entry through updateDeviceEntry or appends a new
 * one, and both paths end in saveDeviceData. The list and deviceIndexMap must stay in step: the
 * map gives each deviceId's position in devicesBounded, and unBoundDevice renumbers both after a
 * removal. initBoundDevices loads stored devices and resets their live state before they are used.
 */
package cn.com.telnevia.firehawk.data

import android.content.Context
import android.os.Build
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.app.AppContext
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.sql.data.DeviceData
import ble.ScanConfig
import kotlin.concurrent.thread
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * Only unBoundDevice, initBoundDevices and checkAndAddDevice are synchronized on this object; the
 * other methods read and write the same lists and map without a lock.
 */
object DeviceBounded{
    // 定义数据结构
    class AdvertisingName {
        /**
         * Stays null when no name record is found or the parse fails, so callers treat null as no
         * name.
         */
        private  var name:String?=null
        fun getName():String?{
            return name
        }
        fun setName(name:String?){
            this.name=name
        }
    }

    /**
     * May be a copy of a list entry (selectDevice, updateDeviceEntry) or the entry itself
     * (updateItemField), so an edit made through it reaches the list only after addOrUpdateDevice
     * or a direct save.
     */
    private var currentDevice: DeviceData? = null
    /**
     * Holds devices seen by checkAndAddDevice whose id is not bound, with no duplicates by equals.
     */
    private val pendingDevices = ArrayList<DeviceData>()
    private val devicesBounded = ArrayList<DeviceData>()
    /**
     * Filled by callers through getQueuedDevices and emptied by flushQueuedDevices.
     */
    private val queuedDevices = ArrayList<DeviceData>()
    /**
     * Maps deviceId to the position in devicesBounded; a device built from a scan uses its BLE
     * address as the id.
     */
    private val deviceIndexMap = HashMap<String, Int>()

    private val switchStates = booleanArrayOf(false, false, false, false)
    private val enabledFlags = booleanArrayOf(false, false, false, false)
    private val timestamps = LongArray(4)
    private val thresholds = DoubleArray(4)

    private val lastValues = intArrayOf(-1, -1, -1, -1)
    private val counters = intArrayOf(0, 0, 0, 0)
    // 使用二维列表存储数据
    private val sensorValues = arrayOf(
        ArrayList<Any>(),
        ArrayList<Any>(),
        ArrayList<Any>(),
        ArrayList<Any>()
    )

    fun setCurrentDevice(device: DeviceData?) {
        currentDevice=device
    }

    /**
     * Writes the target and the running count to the list entry, not to currentDevice, and saves
     * nothing; the !! throws if the current device is not bound.
     */
    fun setTimerSlot(slot: Int, value: Int) {
        currentDevice?.let { device ->
            devicesBounded[deviceIndexMap[device.deviceId]!!].timerSet[slot] = value
            devicesBounded[deviceIndexMap[device.deviceId]!!].timerCounts[slot] = value
        }
    }

    /**
     * Clears only the target and leaves timerCounts as it was, unlike clearTimerSlot, which zeroes
     * both.
     */
    fun disableTimerSlot(slot: Int) {
        currentDevice?.let { device ->
            devicesBounded[deviceIndexMap[device.deviceId]!!].timerSet[slot] = 0
        }
    }

    @Synchronized
    fun unBoundDevice(device: DeviceData) {
        // The copy is the snapshot that the delete thread works on, so later edits to the caller's
        // object do not change what is deleted.
        val deleteDevice = device.copy()
        if (deviceIndexMap.containsKey(deleteDevice.deviceId)) {
            thread(start = true) {
                val db = AppContext.instance.getDb()
                db.deviceDao().delete(deleteDevice)
            }

            // 从列表中移除设备
            val index = deviceIndexMap[deleteDevice.deviceId]!!
            // Removing a position shifts every later entry down by one, which leaves the stored
            // indexes stale until the rebuild below.
            devicesBounded.removeAt(index)

            // 移除映射关系并重新排列索引
            deviceIndexMap.clear()
            // Example: removing B from [A, B, C] leaves [A, C], and C's index field and map entry
            // both become 1.
            devicesBounded.forEachIndexed { i, dev ->
                dev.index = i
                deviceIndexMap[dev.deviceId] = i
            }
        }
    }

    /**
     * Each queued device goes through addOrUpdateDevice, so a known id is merged into its entry
     * and a new id is appended and saved; the list is emptied afterwards.
     */
    fun flushQueuedDevices() {
        queuedDevices.forEach { device ->
            addOrUpdateDevice(device)
        }
        queuedDevices.clear()
    }

    /**
     * A new device is stored as the same object, not a copy. Example: with two devices bound it
     * gets index 2 and the map entry 2.
     */
    fun addOrUpdateDevice(device: DeviceData) {
        if (deviceIndexMap.containsKey(device.deviceId)) {
            AppLogger.debug("addOrUpdateDevice1","deviceId:${device.deviceId} size:${devicesBounded.size}")
            devicesBounded.forEach { bounded ->
                AppLogger.debug("addOrUpdateDevice1","devicesBounded:${bounded}")
            }
            updateDeviceEntry(device)
        } else {
            AppLogger.debug("addOrUpdateDevice2","deviceId:${device.deviceId} size:${devicesBounded.size}")
            device.index = devicesBounded.size
            devicesBounded.add(device)
            deviceIndexMap[device.deviceId] = devicesBounded.size - 1
            // 保存到数据库
            saveDeviceData(device)
        }
    }


    /**
     * currentDevice may be a copy, so the value reaches the list entry and the database only
     * through addOrUpdateDevice.
     */
    fun setAlarmValue(alarmIndex: Int, value: Int) {
        currentDevice?.apply {
            alarmIndexes[alarmIndex] = value
            addOrUpdateDevice(this)
        }
    }

    fun toggleAllAlarms() {
        currentDevice?.apply {
            val indexes = alarmIndexes
            // Any slot above 0 turns all slots off; otherwise all are set to 1. Example: [0, 2, 0,
            // 0] becomes [0, 0, 0, 0], and [0, 0, 0, 0] becomes [1, 1, 1, 1].
            val hasActive = indexes.any { it > 0 }
            for (i in indexes.indices) {
                indexes[i] = if (hasActive) 0 else 1
            }
            addOrUpdateDevice(this)
        }
    }

    fun toggleCurrentEnabled() {
        currentDevice?.apply {
            isEnabled = !isEnabled
            addOrUpdateDevice(this)
        }
    }

    fun toggleCurrentState() {
        currentDevice?.apply {
            isActive = !isActive
            addOrUpdateDevice(this)
        }
    }

    fun setCurrentMode(mode: Int) {
        currentDevice?.apply {
            this.mode = mode
            addOrUpdateDevice(this)
        }
    }

    /**
     * Changes only the list entry and saves nothing; an unknown id is ignored. An empty name makes
     * getDeviceName fall back to a default string.
     */
    fun renameDevice(deviceId: String, newName: String) {
        if (deviceIndexMap.containsKey(deviceId)) {
            devicesBounded[deviceIndexMap[deviceId]!!].name =
                if (newName.isEmpty()) "" else newName
        }
    }

    // 更新设备字段
    fun updateItemField(index: Int, value: Int,max:Int,tempName:String,tempValue:String): DeviceData? {
        // Each probe has two slots in these lists, so probe 1 writes slot 2. Type 3 devices have
        // two slots and allow only probe 0, while the two-probe layout has four slots.
        val pos = index * 2
        currentDevice?.let {
            // Editing the list entry itself, rather than currentDevice, means the change is in the
            // registry before it is saved; the !! throws if the current device is not bound.
            val device = getDeviceById(it.deviceId)!!
            device.let {
                it.meatIndex[pos] = value
                it.meatRareIndex[pos] = max
                it.meatNames[pos] = tempName
                if(max>=0) {
                    // tempValue holds choices joined by "_" and max picks one. Example:
                    // "107.2_121.1" with max 1 stores "121.1", while a negative max stores the
                    // whole string.
                    it.meatTempSetting[pos] = tempValue.split("_")[max]
                }else{
                    it.meatTempSetting[pos] = tempValue
                }
                currentDevice=it
                AppLogger.debug("addOrUpdateDevice3","deviceId:${it.deviceId} size:${devicesBounded.size}")
                saveDeviceData(it)
            }
        }
        return currentDevice
    }


    fun selectDevice(deviceIndex: Int) {
        if (devicesBounded.size > deviceIndex) {
            // A copy, so later edits through currentDevice stay off the list until
            // addOrUpdateDevice merges them.
            currentDevice = devicesBounded[deviceIndex].copy()
        }
    }

    fun clearPendingDevices() {
        pendingDevices.clear()
    }

    fun getCurrentDevice(): DeviceData? = currentDevice

    fun getDeviceById(deviceId: String): DeviceData? {
        val index = deviceIndexMap[deviceId]
        // Returns the live list entry, not a copy, or null for an unknown id.
        return index?.let { devicesBounded[it] }
    }

    fun getDeviceName(context: Context, showDevice: DeviceData): String {
        // Without a custom name, a one-probe device gets one of two default strings, chosen by its
        // model name, and any device with more probes gets a third.
        return if (showDevice.name.isEmpty())
            context.getString(
                if (showDevice.probeCount <= 1) {
                    if (showDevice.deviceName == "TP970R") R.string.app_name_970 else R.string.app_name
                } else {
                    R.string.app_name3
                }
            ) else {
            showDevice.name
        }
    }

    /**
     * These getters return the live lists, so changes made by callers change the registry
     * directly.
     */
    fun getDevicesBounded(): ArrayList<DeviceData> = devicesBounded
    fun getQueuedDevices(): ArrayList<DeviceData> = queuedDevices
    fun getPendingDevices(): ArrayList<DeviceData> = pendingDevices

    @Synchronized
    fun initBoundDevices(deviceDataList: ArrayList<DeviceData>) {
        // Pads per-probe text lists to probeCount with "--" and alarms to four slots. It clears
        // readings to -999.9 and resets sampling, enabled and state, so nothing from the stored
        // row is treated as live.
        deviceDataList.forEach { device ->
            while (device.meatTempSetting.size < device.probeCount) {
                device.meatTempSetting.add("--")
            }

            while (device.thresholdTexts.size < device.probeCount) {
                device.thresholdTexts.add("--")
            }
            // the device settings show up to four alarm rows, each with its slot
            while (device.alarmIndexes.size < 4) {
                device.alarmIndexes.add(0)
            }
            for (i in 0..< device.deviceTemps.size) {
                device.deviceTemps[i] = -999.9
            }
            device.isSampling = false
            // the link is live state too: each start begins disconnected, so the device reconnects
            device.isEnabled = false
            device.state = 0
            device.sensorTimes =
                if (device.deviceType == 3)
                    arrayListOf(0, 0)
                else
                    arrayListOf()
            AppLogger.debug("addOrUpdateDevice","initBoundDevice-device:${device}")
            // A copy is registered, so list entries are never the objects in deviceDataList, and a
            // new id is saved straight back to the database.
            addOrUpdateDevice(device.copy())
        }
    }

    /**
     * Returns false with no current device. It reads currentDevice, which may be a copy, while
     * setTimerSlot writes the list entry.
     */
    fun isTimerSet(proIndex: Int): Boolean = currentDevice?.let { it.timerSet[proIndex] > 0 } ?: false

    fun createDeviceFromScan(
        scanDevice: ScanResult,
        index: Int,
    ): DeviceData? {
        val bleDevice = scanDevice.device
        val name = resolveName(scanDevice)

        if (name.isNullOrEmpty()) return null

        // An already-bound address gets the fresh BluetoothDevice and name on its existing entry,
        // and that same entry is returned instead of a new object.
        if(deviceIndexMap.containsKey(bleDevice.address)){
            val boundDevice = getDeviceById(bleDevice.address)
            boundDevice?.bluetoothDevice = bleDevice
            boundDevice?.deviceName = name
            return boundDevice
        }

        val nameIndex = ScanConfig.getCommonNames().indexOf(name)
        // A name missing from the common-names list yields null, as does a missing name above.
        if (nameIndex < 0) return null

        // Index 5 builds a two-probe device with four-slot lists. Indexes 3 and 6–9 build a
        // one-probe device with two-slot lists, but four alarm slots, one per alarm row that the
        // device settings can show. Any other index is rejected.
        val type = when (nameIndex) {
            5 -> 32
            3, 6, 7, 8, 9 -> 3
            else -> return null
        }


        return when (type) {
            // Each list has one element per slot: two slots for one probe and four for two,
            // matching the index * 2 addressing in updateItemField. The "107.2_121.1" entries are
            // the strings that updateItemField splits by "_".
            3 -> DeviceData(
                bleDevice.address,
                0,
                name,
                bleDevice,
                false,
                arrayListOf(1),
                type,
                1.0,
                1,
                arrayListOf(-999.9, -999.9),
                0,
                index,
                100,
                SettingDataUtil.getSetting().isDefaultOn,
                false,
                true,
                0,
                arrayListOf(0, 0),
                arrayListOf(0, 0, 0, 0),
                arrayListOf(-1, -1),
                arrayListOf("--", "--"),
                arrayListOf("--", "107.2_121.1"),
                arrayListOf(-1, -1),
                arrayListOf(-1, -1),
                arrayListOf(0, 0),
                arrayListOf("--", "--"),
                0,
                arrayListOf(1, 0),
                arrayListOf(1, 0),
                arrayListOf(100),
                arrayListOf(0),
                0,
                0
            )
            32 -> DeviceData(
                bleDevice.address,
                0,
                name,
                bleDevice,
                false,
                arrayListOf(1, 1),
                3,
                1.0,
                2,
                arrayListOf(-999.9, -999.9, -999.9, -999.9),
                0,
                index,
                100,
                SettingDataUtil.getSetting().isDefaultOn,
                false,
                true,
                0,
                arrayListOf(0, 0, 0, 0),
                arrayListOf(0, 0, 0, 0),
                arrayListOf(-1, -1, -1, -1),
                arrayListOf("--", "--", "--", "--"),
                arrayListOf("--", "107.2_121.1", "--", "107.2_121.1"),
                arrayListOf(-1, -1, -1, -1),
                arrayListOf(-1, -1, -1, -1),
                arrayListOf(0, 0, 0, 0),
                arrayListOf("--", "--", "--", "--"),
                0,
                arrayListOf(1, 0, 1, 0),
                arrayListOf(1, 0, 1, 0),
                arrayListOf(100, 100),
                arrayListOf(0, 0),
                0,
                0
            )
            else -> null
        }
    }

    /**
     * Fewer than 60 bytes, or any read past the end, gives an empty result; the exception is
     * caught rather than passed on.
     */
    fun parseAdvertisement(bytes: ByteArray,preStart:Int): AdvertisingName   {
        if (bytes.size < 60) {
            return AdvertisingName()
        }
        try {
            val data=AdvertisingName()
            var index = preStart
            var length = bytes[index].toInt() and 0xFF
            // Each structure is a length byte, a type byte and length - 1 data bytes, and a zero
            // length ends the walk. Example: at offset 31, the bytes 05 09 'A' 'B' 'C' 'D' give
            // the name "ABCD", and the next length is read at 37.
            while (length > 0) {
                index++
                val dataType = bytes[index].toInt() and 0xFF
                // The length counts the type byte, so the data is the length - 1 bytes after it.
                val dataBytes = bytes.copyOfRange(index + 1, index + length)
                when (dataType) {
                    0x09 -> { // 完整的本地名称
                        val name = String(dataBytes, Charsets.UTF_8)
                        println("localName: $name")
                         // A later name record overwrites an earlier one, whether full or
                         // shortened.
                         data.setName(name)
                    }
                    0x08 -> { // 缩短的本地名称
                        val name = String(dataBytes, Charsets.UTF_8)
                        println("localName: $name")
                        data.setName(name)
                    }
                    else -> {
                        println("Data Type: 0x${"%02X".format(dataType)}, Data: $dataBytes")
                    }
                }
                // 下一个长度字节
                index += length
                length = bytes[index].toInt() and 0xFF
            }
            return data
        } catch (e: Exception) {
            e.printStackTrace()
            return   AdvertisingName()
        }
    }

    /**
     * Tries the device name, then the scan record's name, and only on API 33 or higher parses the
     * raw record from offset 31. Below 33 the result is null when both names are missing.
     */
    private fun resolveName(scanDevice: ScanResult): String? {
        scanDevice.device.name?.let { return it }
        scanDevice.scanRecord?.deviceName?.let { return it }
        if (Build.VERSION.SDK_INT >= 33) {
            scanDevice.scanRecord?.let { record ->
                record.deviceName?.let { return it }
                record.bytes?.let { rawBytes -> return parseAdvertisement(rawBytes, 31).getName() }
            }
        }
        return null
    }

    // 定时器管理
    fun clearTimerSlot(slot: Int) {
        // Resets both the target and the running count in the list entry; the !! throws if the
        // current device is not bound.
        currentDevice?.let { device ->
            devicesBounded[deviceIndexMap[device.deviceId]!!].timerSet[slot] = 0
            devicesBounded[deviceIndexMap[device.deviceId]!!].timerCounts[slot] = 0
        }
    }

    fun saveDeviceData(d: DeviceData) {
        // The copy is taken on the caller's thread before the worker starts, so edits made after
        // this call do not reach the insert. Each call gets its own thread, so the order of writes
        // is not fixed.
        val saveDevice = d.copy()
        thread(start = true) {
            // This logs d, not the snapshot, so it can show values changed after the call.
            AppLogger.debug("saveDeviceData","DeviceData:${d}")
            val db = AppContext.instance.getDb()
            db.deviceDao().insert(saveDevice)  // 使用快照进行数据库操作
        }
    }

    @Synchronized
    fun checkAndAddDevice(device: DeviceData): Boolean {
        return if (deviceIndexMap.containsKey(device.deviceId)) {
            // contains compares by equals. If an id is mapped but no equal entry exists, the map
            // and the list are cleared and the list is reloaded from the database synchronously on
            // the calling thread.
            if(devicesBounded.contains(device)) {
                // Returns true only on this path: the id is bound and an equal entry exists.
                addOrUpdateDevice(device)
                true
            }else{
                deviceIndexMap.clear()
                devicesBounded.clear()
                 val devices=    AppContext.instance.getDb().deviceDao().getAll()
                 // The cast throws if getAll does not return an ArrayList. initBoundDevices shares
                 // this object's lock, which the calling thread already holds, so the call does
                 // not block.
                 initBoundDevices(devices as ArrayList<DeviceData>)
                 false
            }
        } else {
            if (!pendingDevices.contains(device)) {
                pendingDevices.add(device)
            }
            false
        }
    }

    /**
     * An unknown id does nothing. Otherwise the incoming data goes into the existing entry through
     * updateFrom, currentDevice is refreshed with a copy if it is that device, and the entry is
     * saved.
     */
    private fun updateDeviceEntry(device: DeviceData) {
        val index = deviceIndexMap[device.deviceId]
        index?.let {
            with(devicesBounded[it]) {
                updateFrom(device)
                if(currentDevice?.deviceId==device.deviceId){
                    currentDevice=devicesBounded[it].copy()
                }
                saveDeviceData(devicesBounded[it])
            }
        }
    }
}
