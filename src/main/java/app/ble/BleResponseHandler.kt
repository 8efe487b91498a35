/*
 * Decodes BLE notifications from a probe device into a DeviceData, and drives the follow-up
 * command sequence. dispatchResponse reads byte 0 as a command id and routes the packet to a
 * handler. Each handler updates the passed DeviceData and returns it. The object also keeps state
 * that persists between calls: the listener and the bulk-transfer flag, counters and buffer. Once
 * command 2 starts a transfer, later notifications bypass the id dispatch until the expected bytes
 * have arrived. The device's probe index doubles as a step counter. Steps 0→1→2 request probe and
 * status data, and steps 10→11→12→13→-1 send the alarm settings slot by slot, each step triggered
 * by the matching reply.
 */
package app.ble

import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.myutils.TempConverter
import app.ble.device.DeviceConnectionManager2
import listener.DeviceDataListener
import cn.com.telnevia.firehawk.sql.data.DeviceData
import command.CommandBuilder
import no.nordicsemi.android.ble.data.Data

/**
 * BLE 响应处理及多包数据组装工具类
 */
object BleResponseHandler {
    /**
     * The single receiver for unit and time-unit changes, replaced by setListener; while it is
     * null those changes are stored without notifying anyone.
     */
    private var listener: DeviceDataListener? = null


    // 多包组装相关
    private var receiving = false
    /**
     * The number of 6-byte packets announced by command 2, so a transfer expects packetCount * 6
     * bytes in total.
     */
    private var packetCount = 0
    private var receivedBytes = 0
    /**
     * Sized by startBulkTransfer; receivedBytes is the offset where the next fragment is copied.
     */
    private var buffer = ByteArray(0)
    private fun appendBuffer(
        device: DeviceData,
        data: Data

    ): DeviceData {
        // A notification without a value throws here.
        val fragment = data.value!!
        // Clamps the copy to the space left, so bytes beyond packetCount * 6 are dropped.
        val length = minOf(fragment.size, buffer.size - receivedBytes)
        if (length > 0) {
            System.arraycopy(fragment, 0, buffer, receivedBytes, length)
            receivedBytes += length
        }
        // Worked example: with packetCount 3 the target is 18 bytes. A 20-byte first packet
        // supplies 15, then the next fragment adds min(20, 3) = 3, which reaches 18, so receiving
        // clears and the next notification is dispatched by command id again.
        if (receivedBytes >= packetCount * 6) {
            receiving = false
            packetCount = 0
            receivedBytes = 0
        }
        return device
    }
    private fun startBulkTransfer(
        device: DeviceData,
        data: Data

    ): DeviceData {
        // Byte 4 carries the packet count; if it is missing or 0, nothing else changes.
        packetCount = data.getIntValue(Data.FORMAT_UINT8, 4) ?: 0
        if (packetCount > 0) {
            buffer = ByteArray(packetCount * 6)
            val first = data.value!!
            // The payload starts at byte 5 of the first packet.
            val length = minOf(first.size - 5, buffer.size)
            // 复制有效数据到buffer
            System.arraycopy(first, 5, buffer, 0, length)
            // receiving is set only when the first packet falls short; if it already fills the
            // buffer, the transfer ends here and packetCount keeps its value.
            if (length < packetCount * 6) {
                receivedBytes = length
                receiving = true
            }
        }
        return device
    }

    // 电池与温度转换
    private fun toBatteryPercent(b1: Int?, b2: Int?): Int {
        // Byte b1 is the low byte and b2 the high byte; either being null throws. Example: b1 0x10
        // and b2 0x09 give 2320, which falls in the 2311..2450 band and yields 33.
        val voltage = (b2!! shl 8) + b1!!
        val voltageInt = voltage and 0xFFFF
        val battery: Int
        // The combined value is mapped onto just four levels: 0, 33, 66 or 100.
        if (voltageInt in 0 until 2311) battery = 0
        else if (voltageInt in 2311 until 2451) battery = 33
        else if (voltageInt in 2451 until 2601) battery = 66
        else battery = 100
        AppLogger.debug("getBattery", "voltage:$voltageInt   battery:$battery")
        return battery
    }

    private fun parseTemperature(low: Int?, high: Int?): Double {
        // A 255/255 pair returns -999.9 without computing; any other pair with a null byte throws.
        return if (low == 255 && high == 255) {
            -999.9
        } else {
            // Little-endian value minus 30. Example: low 0x2C and high 0x01 give 300, so the
            // result is 270.0.
            val raw = ((high!! shl 8) + low!!) and 0xFFFF
            raw * 1.0 - 30
        }
    }

    private fun handleProbeReading(
        device: DeviceData,
        data: Data
    ): DeviceData {
        val probeIndex = data.getIntValue(Data.FORMAT_UINT8, 1)!!
        // Leaves the device unchanged if the index has no battery slot or no pair of temperature
        // slots.
        if (probeIndex >= device.getProBattery().size || probeIndex * 2 + 1 >= device.getDeviceTemps().size) {
            return device
        }
        // Command 16 layout: byte 1 is the probe index, bytes 2–3 are temperature 1, bytes 4–5 are
        // the battery and bytes 6–7 are temperature 2.
        val temp1 = parseTemperature(
            data.getIntValue(Data.FORMAT_UINT8, 2),
            data.getIntValue(Data.FORMAT_UINT8, 3)
        )
        val temp2 = parseTemperature(
            data.getIntValue(Data.FORMAT_UINT8, 6),
            data.getIntValue(Data.FORMAT_UINT8, 7)
        )

        // The battery percentage goes into the getProBattery() slot for this probe even when the
        // temperatures below are skipped.
        device.getProBattery()[probeIndex] = toBatteryPercent(
            data.getIntValue(Data.FORMAT_UINT8, 4),
            data.getIntValue(Data.FORMAT_UINT8, 5)
        )
        // -999.9 also passes this check. A reading with either value at 300 or above is dropped
        // for up to three notifications in a row; once retries reaches 3, it falls through and is
        // stored.
        if (temp1 < 300.0 && temp2 < 300.0) {
            device.setRetries(0)
            if (probeIndex < device.getProbeStates().size) {
                device.getProbeStates()[probeIndex] = 1
            }
        } else if (device.getRetries() < 3) {
            device.setRetries(device.getRetries() + 1)
            return device
        }

        // Probe i owns the temperature slots 2i and 2i+1.
        device.getDeviceTemps()[probeIndex * 2] = temp1
        device.getDeviceTemps()[probeIndex * 2 + 1] = temp2
        return device
    }

    private fun resetProbeFlags(
        device: DeviceData
    ): DeviceData {
        // Command 24 clears only the ready flag and the probe states; temperatures and batteries
        // are kept.
        device.setReady(false)
        for (i in device.getProbeStates().indices) {
            device.getProbeStates()[i] = 0
        }
        return device
    }

    private fun handleTempSample(
        bleManager: DeviceConnectionManager2,
        device: DeviceData,
        data: Data
    ): DeviceData {
        // This layout has no index byte, so each field sits one byte earlier than in command 16,
        // and the stored probe index selects the slots. A negative index, such as -1 after the
        // settings sequence, skips parsing.
        if (device.getProbeIndex() >= 0) {
            val temp1 = parseTemperature(
                data.getIntValue(Data.FORMAT_UINT8, 1),
                data.getIntValue(Data.FORMAT_UINT8, 2)
            )
            val temp2 = parseTemperature(
                data.getIntValue(Data.FORMAT_UINT8, 5),
                data.getIntValue(Data.FORMAT_UINT8, 6)
            )
            device.getProBattery()[device.getProbeIndex()] = toBatteryPercent(
                data.getIntValue(Data.FORMAT_UINT8, 3),
                data.getIntValue(Data.FORMAT_UINT8, 4)
            )
            // Same three-retry rule as handleProbeReading, but the exhausted case is written
            // explicitly and leaves retries at its value.
            if (temp1 < 300.0 && temp2 < 300.0) {
                device.setRetries(0)
                device.getDeviceTemps()[device.getProbeIndex() * 2] = temp1
                device.getDeviceTemps()[device.getProbeIndex() * 2 + 1] = temp2
            } else if (device.getRetries() < 3) {
                device.setRetries(device.getRetries() + 1)
            } else {
                device.getDeviceTemps()[device.getProbeIndex() * 2] = temp1
                device.getDeviceTemps()[device.getProbeIndex() * 2 + 1] = temp2
            }
        }
        // Runs whether or not the sample was stored, so each sample advances the request sequence.
        requestNextProbeTemp(bleManager, device)
        return device
    }

    private fun requestNextProbeTemp(
        bleManager: DeviceConnectionManager2,
        device: DeviceData
    ): DeviceData {
        AppLogger.debug("readNextProTemp","index:${device.getProbeIndex()}  deviceProCount:${device.getProbeCount()}")
        // Single-probe devices never advance. Index 0 requests probe 1 and index 1 requests
        // status; any other index is left unchanged. Command 129 also enters here.
        if (device.getProbeCount() > 1) {
            when(device.getProbeIndex()){
                0->{
                    device.setProbeIndex(1)
                    bleManager.clearPendingWrites()
                    bleManager.enqueueWrite(CommandBuilder.buildProbeCommand(1))
                }
                1->{
                    device.setProbeIndex(2)
                    bleManager.clearPendingWrites()
                    bleManager.enqueueWrite(CommandBuilder.buildStatusCommand())
                }
            }
        }


        return device
    }
    private fun requestProbeSettingStart(
        bleManager: DeviceConnectionManager2,
        device: DeviceData
    ): DeviceData {
        // Commands 9 and 137 start the settings sequence at step 10, slot 0, only from a positive
        // index.
        if (device.getProbeIndex()>0) {
            device.setProbeIndex(10)
            bleManager.clearPendingWrites()
            sendTempSetting(0,device,bleManager)
        }
        return device
    }

    private fun handleProbeSlot(
        device: DeviceData,
        data: Data,
        bleManager: DeviceConnectionManager2
    ): DeviceData {
        val probeIndex = data.getIntValue(Data.FORMAT_UINT8, 1)!!
        // Command 23: returns unchanged if the probe has no pair of temperature slots.
        if (probeIndex * 2 + 1 >= device.getDeviceTemps().size) {
            return device
        }
        // 扩展列表长度，确保有足够的空间
        while (device.getSensorTimes().size <= probeIndex) {
            device.getSensorTimes().add(0)
        }
        device.getSensorTimes()[probeIndex] = data.getIntValue(Data.FORMAT_UINT8, 2)!!
        // Both temperature slots are reset to -999.9 after the byte-2 value is recorded.
        device.getDeviceTemps()[probeIndex * 2] = -999.9
        device.getDeviceTemps()[probeIndex * 2 + 1] = -999.9
        return device
    }

    private fun handleProbeDefault(
        device: DeviceData,
        data: Data,
        bleManager: DeviceConnectionManager2
    ): DeviceData {
        val probeIndex = data.getIntValue(Data.FORMAT_UINT8, 1)!!
        // Command 18: byte 2 is the new probe state.
        val probeValue = data.getIntValue(Data.FORMAT_UINT8, 2)!!
        if (probeIndex * 2 + 1 >= device.getDeviceTemps().size) {
            return device
        }
        device.getDeviceTemps()[probeIndex * 2] = -999.9
        device.getDeviceTemps()[probeIndex * 2 + 1] = -999.9
        // add appends at the end, so the value lands at probeIndex only when the list is exactly
        // probeIndex long.
        if (device.getProbeStates().size <= probeIndex) {
            device.getProbeStates().add(probeValue)
        } else {
            device.getProbeStates()[probeIndex] = probeValue
        }
        return device
    }

    private fun handleStatusSync(
        device: DeviceData,
        data: Data,
        bleManager: DeviceConnectionManager2
    ): DeviceData {
        // Example: byte 1 = 3 gives a battery of 99.
        device.setBattery(data.getIntValue(Data.FORMAT_UINT8, 1)!! * 33)
        // At step 2, reached after the status request, the current stored tempValue is sent; the
        // index stays 2.
        if(device.getProbeIndex()==2) {
            bleManager.clearPendingWrites()
            bleManager.enqueueWrite(CommandBuilder.buildSettingCommand(SettingDataUtil.getSetting().tempValue))
        }
        return device
    }

    private fun handleSetTempReturn(
        bleManager: DeviceConnectionManager2,
        device: DeviceData
    ): DeviceData {
        AppLogger.debug("setTempReturn","index:${device.getProbeIndex()}  deviceProCount:${device.getProbeCount()}")
        // Each reply to 4 or 132 sends the next slot, 1 to 3, and step 13 ends the sequence at -1.
        // Single-probe devices remain at 10.
        if(device.getProbeIndex()>=10&&device.getProbeCount()>1) {
            when (device.getProbeIndex()) {
                10 -> {
                    device.setProbeIndex(11)
                    bleManager.clearPendingWrites()
                    sendTempSetting(1,device,bleManager)
                }
                11 -> {
                    device.setProbeIndex(12)
                    bleManager.clearPendingWrites()
                    sendTempSetting(2,device,bleManager)
                }
                12 -> {
                    device.setProbeIndex(13)
                    bleManager.clearPendingWrites()
                    sendTempSetting(3,device,bleManager)
                }
                13->{
                    device.setProbeIndex(-1)
                    bleManager.clearPendingWrites()
                }
            }
        }

        return device
    }

    private fun handleUnit(deviceData: DeviceData,  data: Data): DeviceData {
        // The same byte 1 is stored and reported to the listener; handleTimeUnit does the same for
        // the time unit.
        deviceData.setUnit(data.getIntValue(Data.FORMAT_UINT8, 1)!!)
        listener?.onUnitChanged(deviceData, data.getIntValue(Data.FORMAT_UINT8, 1)!!)
        return deviceData
    }
    private fun handleTimeUnit(deviceData: DeviceData,  data: Data): DeviceData {
        deviceData.setTimeUnit(data.getIntValue(Data.FORMAT_UINT8, 1)!!)
        listener?.onTimeUnitChanged(deviceData, data.getIntValue(Data.FORMAT_UINT8, 1)!!)
        return deviceData
    }
    /**
     * 根据命令ID分发处理
     */
    fun dispatchResponse(
        myBleManager: DeviceConnectionManager2,
        deviceState: DeviceData,
        data: Data
    ): DeviceData {
        // 如果正在接收多包数据，优先处理buffer组装
        if (receiving) {
            // While a transfer is pending, byte 0 is not inspected and every notification is
            // treated as payload.
            return appendBuffer(deviceState, data)
        }

        // A missing or unknown id falls to else and returns the device unchanged.
        val commandId = data.getIntValue(Data.FORMAT_UINT8, 0)
        return when (commandId) {

            23 -> handleProbeSlot(deviceState, data, myBleManager)
            18 -> handleProbeDefault(deviceState, data, myBleManager)
            2 -> startBulkTransfer(deviceState, data)
            20 -> handleUnit(deviceState, data)
            6, 22 -> handleStatusSync(deviceState, data, myBleManager)
            16 -> handleProbeReading(deviceState, data)
            24 -> resetProbeFlags(deviceState)
            9, 137 -> requestProbeSettingStart(myBleManager,deviceState)
            4, 132 -> handleSetTempReturn(myBleManager,deviceState)
            1 -> handleTempSample(myBleManager, deviceState, data)
            129 -> requestNextProbeTemp(myBleManager, deviceState)
            19 -> handleTimeUnit(deviceState, data)
            else -> deviceState
        }
    }

     fun setListener(listener: DeviceDataListener?) {
          this.listener = listener

    }

    //发送参数到探头
    fun sendTempSetting(proIndex: Int, device: DeviceData, myBleManager: DeviceConnectionManager2) {
        val data: Data
        // Even slots set the temperature alarm for probe proIndex/2, and odd slots set the ambient
        // alarm for probe (proIndex-1)/2. An empty or "--" entry uses fixed defaults.
        if(device.getMeatTempSetting()[proIndex].isNotEmpty()&&device.getMeatTempSetting()[proIndex]!="--"){
            if(proIndex%2==0){
                data = CommandBuilder.buildTempAlarm(
                    proIndex/2,
                    SettingDataUtil.getSetting().isCelsius,
                    TempConverter.toDeviceTemp(device.getMeatTempSetting().get(proIndex).toDouble())
                )
            }else{
                // Odd entries have the form "low_high". Example: "100_250" gives low 100 and high
                // 250. An entry without "_" or with non-numeric parts throws.
                val ambientTemp = device.getMeatTempSetting().get(proIndex).split("_")[1].toDouble()
                val ambientLowTemp = device.getMeatTempSetting().get(proIndex).split("_")[0].toDouble()
                AppLogger.debug("setAmbientTemperatureAlarm","AmbientTemperature2")
                data = CommandBuilder.buildAmbientAlarm(
                    ((proIndex-1)/2),
                    SettingDataUtil.getSetting().isCelsius,
                    TempConverter.toDeviceTemp(ambientTemp),
                    TempConverter.toDeviceTemp(ambientLowTemp)
                )
            }
        }else{
            // The defaults are sent with the second argument false, whatever the current setting
            // is.
            if(proIndex%2==0){

                data = CommandBuilder.buildTempAlarm(
                    proIndex/2,
                    false,
                    100
                )
            }else{
                AppLogger.debug("setAmbientTemperatureAlarm","AmbientTemperature3")
                data =CommandBuilder.buildAmbientAlarm(
                    ((proIndex-1)/2),
                    false,
                    176,
                    215
                )
            }
        }
        // Enqueued without clearing; the callers clear pending writes first.
        myBleManager.enqueueWrite(data)


    }
}
