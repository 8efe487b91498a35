/*
 * Decodes a BLE notification into the given DeviceData, choosing a decoder by byte 1. 0xB0 sets
 * charging and battery, 0xB2 sets one or two probe temperatures, battery and a status code, and
 * 0xB3 clears the code. Each decoder mutates the DeviceData it receives and returns that same
 * object. Any other byte 1 returns the state untouched.
 */
package app.ble

import app.ble.device.DeviceConnectionManager2
import no.nordicsemi.android.ble.data.Data
import cn.com.telnevia.firehawk.sql.data.DeviceData

object BatteryParser {
    private fun parseBatteryStatus(deviceState: DeviceData, data: Data): DeviceData {
        // Byte 10 equal to zero is read as charging; any other value means not charging.
        val status = data.getIntValue(Data.FORMAT_UINT8, 10)
        val isCharging = status == 0
        // Frames shorter than 19 bytes carry the level step at byte 13, and longer frames carry it
        // at byte 17.
        val levelIndex = if (data.size() < 19) {
            data.getIntValue(Data.FORMAT_UINT8, 13)
        } else {
            data.getIntValue(Data.FORMAT_UINT8, 17)
        }
        // Each step takes 33 off 100: step 0 gives 100, step 1 gives 67, step 2 gives 34 and step
        // 3 gives 1.
        val level: Int = 100 - levelIndex!! * 33
        deviceState.isCharging = isCharging
        deviceState.setBattery(level)
        return deviceState
    }

    private fun parseDualProbeData(deviceState: DeviceData, data: Data): DeviceData {
        val status: Int
        // A frame longer than 9 bytes holds two probe pairs, with battery at byte 6 and status at
        // byte 7. Otherwise one pair is followed by battery at byte 4 and status at byte 5.
        if (data.size() > 9) {
            deviceState.probeCount = 2
            deviceState.deviceTemps[0] =
                decodeTemperature(data.getIntValue(Data.FORMAT_UINT8, 2), data.getIntValue(Data.FORMAT_UINT8, 3))
            deviceState.deviceTemps[1] =
                decodeTemperature(data.getIntValue(Data.FORMAT_UINT8, 4), data.getIntValue(Data.FORMAT_UINT8, 5))

            val level = data.getIntValue(Data.FORMAT_UINT8, 6)
            deviceState.setBattery(100 - level!! * 33)

            status = data.getIntValue(Data.FORMAT_UINT8, 7)!!
        } else {
            deviceState.probeCount = 1
            deviceState.deviceTemps[0] =
                decodeTemperature(data.getIntValue(Data.FORMAT_UINT8, 2), data.getIntValue(Data.FORMAT_UINT8, 3))

            val level = data.getIntValue(Data.FORMAT_UINT8, 4)
            deviceState.setBattery(100 - level!! * 33)

            status = data.getIntValue(Data.FORMAT_UINT8, 5)!!
        }

        deviceState.code = status
        return deviceState
    }

    private fun decodeTemperature(byte1: Int?, byte2: Int?): Double {
        // Three fixed byte pairs stand for reserved readings and are returned as set values before
        // any arithmetic.
        return if (byte1 == 0xff && byte2 == 0x9c) {
            -999.0
        } else if (byte1 == 0xdd && byte2 == 0xdd) {
            -100.0
        } else if (byte1 == 0xee && byte2 == 0xee) {
            666.0
        } else {
            // byte1 is shifted left by 4 and byte2 is added: bytes 0x01 and 0x20 give 16 + 32 =
            // 48.0.
            byte1!!.shl(4).plus(byte2!!) * 1.0
        }
    }

    private fun parseEmptyState(deviceState: DeviceData, data: Data): DeviceData {
        deviceState.code = 0
        return deviceState
    }

    fun parse(myBleManager: DeviceConnectionManager2, deviceState: DeviceData, data: Data): DeviceData {
        var d: DeviceData = deviceState
        // With no matching branch, d stays the incoming deviceState.
        when (data.getIntValue(Data.FORMAT_UINT8, 1)) {
            0xB0 -> d = parseBatteryStatus(deviceState, data)
            0xB2 -> d = parseDualProbeData(deviceState, data)
            0xB3 -> {
                d = parseEmptyState(deviceState, data)
            }
        }
        return d
    }
}
