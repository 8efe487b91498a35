/*
 * Decodes notifications by their first byte into DeviceData. For the mode and version frames it
 * also steers the exchange, either writing a further command through DeviceConnectionManager2 or
 * disconnecting. 0x41 and 0x01 frames set mode and probeCount, 0x25 sets probeCount itself, and
 * 0x30 reads its temperature count from the probeCount those frames left. 0x26 and 0x30 set
 * battery and charging, and 0x28 marks completion. Temperatures are sign-and-magnitude BCD, with
 * three reserved byte pairs.
 */
package app.ble

import app.ble.device.DeviceConnectionManager2
import cn.com.telnevia.firehawk.myutils.AppLogger
import command.BleCommands
import no.nordicsemi.android.ble.data.Data
import cn.com.telnevia.firehawk.sql.data.DeviceData

object TP920DataParser {
    private fun parseModeSettings(
        myBleManager: DeviceConnectionManager2,
        deviceState: DeviceData,
        data: Data
    ): DeviceData {
        // Byte 1 equal to 0x01 fixes mode 0 with four channels. Otherwise byte 3 picks the mode,
        // and an unlisted value leaves mode and probeCount unchanged.
        if (data.getIntValue(Data.FORMAT_UINT8, 1)!! == 0x01) {
            deviceState.mode = 0
            deviceState.probeCount = 4
        } else {
            when (data.getIntValue(Data.FORMAT_UINT8, 3)!!) {
                0x02 -> {
                    deviceState.mode = 4
                    deviceState.probeCount = 2
                }
                0x04 -> {
                    deviceState.mode = 5
                    deviceState.probeCount = 4
                }
                0x12 -> {
                    deviceState.mode = 14
                    deviceState.probeCount = 2
                }
                0x14 -> {
                    deviceState.mode = 10
                    deviceState.probeCount = 4
                }
                0x24 -> {
                    deviceState.mode = 15
                    deviceState.probeCount = 4
                }
                0x21 -> {
                    deviceState.mode = 21
                    deviceState.probeCount = 1
                }
                0x22 -> {
                    deviceState.mode = 22
                    deviceState.probeCount = 2
                }
            }
        }

        // Byte 2 equal to 0x0A queues the follow-up command, and any other value disconnects.
        when (data.getIntValue(Data.FORMAT_UINT8, 2)) {
            0x0A -> {
                myBleManager.enqueueWrite(BleCommands.getFollowUpCommand())
            }
            else -> {
                myBleManager.disconnectDevice()
            }
        }
        return deviceState
    }

    /**
     * Example: 0x12 and 0x34 give 100 + 20 + 3 + 0.4 = 123.4, and 0x92 and 0x34 give -123.4. The
     * hundreds digit uses only bits 4 to 6 of byte1.
     */
    private fun decodeValue(byte1: Int, byte2: Int): Double {
        return if (byte1 == 0xff && byte2 == 0xff) {
            -999.0
        } else if (byte1 == 0xdd && byte2 == 0xdd) {
            -100.0
        } else if (byte1 == 0xee && byte2 == 0xee) {
            666.0
        } else {
            // 最高位为符号位，其余按BCD解码
            if (byte1 and 0x80 == 0) {
                (byte1 and 0x0F) * 10 + (byte1 and 0x70 shr 4) * 100 + (byte2 and 0xF0) / 0x10 + (byte2 and 0x0F) * 0.1
            } else {
                (-((byte1 and 0x0F) * 10 + (byte1 and 0x70 shr 4) * 100 + (byte2 and 0xF0) / 0x10 + (byte2 and 0x0F) * 0.1))
            }
        }
    }

    private fun parseFlagData(deviceState: DeviceData, data: Data): DeviceData {
        // Byte 2 equal to 12 means charging, and byte 4 is taken as the battery value directly.
        when (data.getIntValue(Data.FORMAT_UINT8, 2)) {
            12 -> {
                deviceState.isCharging = true
            }
            else -> {
                deviceState.isCharging = false
            }
        }
        deviceState.setBattery(data.getIntValue(Data.FORMAT_UINT8, 4)!!)

        return deviceState
    }

    private fun parseHistoryData(deviceState: DeviceData, data: Data): DeviceData {
        // Byte 2 sets probeCount and byte 3 the code, and the temperature list is then rebuilt.
        val proCount = data.getIntValue(Data.FORMAT_UINT8, 2)
        deviceState.probeCount = proCount!!
        deviceState.code = data.getIntValue(Data.FORMAT_UINT8, 3)!!


        // With two probes, the pairs sit at bytes 6–7 and 10–11. Other counts read consecutive
        // pairs from byte 4, so four probes use bytes 4 to 11.
        when (proCount) {
            2 -> {
                deviceState.deviceTemps = arrayListOf(

                    decodeValue(data.getIntValue(Data.FORMAT_UINT8, 6)!!, data.getIntValue(Data.FORMAT_UINT8, 7)!!),
                    decodeValue(data.getIntValue(Data.FORMAT_UINT8, 10)!!, data.getIntValue(Data.FORMAT_UINT8, 11)!!)

                )
            }
            else -> {
                deviceState.deviceTemps = ArrayList()

                // A count of zero leaves an empty list.
                for (i in 0 until proCount) {
                    deviceState.deviceTemps.add(decodeValue(data.getIntValue(Data.FORMAT_UINT8, i * 2 + 4)!!, data.getIntValue(Data.FORMAT_UINT8, i * 2 + 5)!!))
                }
            }
        }
        return deviceState
    }

    private fun parseRecordData(deviceState: DeviceData, data: Data): DeviceData {
        // probeCount comes from an earlier mode, version or history frame, not from this frame.
        val proCount = deviceState.probeCount
        deviceState.setBattery(data.getIntValue(Data.FORMAT_UINT8, 2)!!)
        deviceState.isCharging = data.getIntValue(Data.FORMAT_UINT8, 3)!! == 12
        deviceState.code = data.getIntValue(Data.FORMAT_UINT8, 4)!!

        // A count of zero only logs and keeps the previous temperatures. Two probes read bytes 7–8
        // and 11–12, and other counts read consecutive pairs from byte 5.
        when (proCount) {
            0 -> {
                AppLogger.debug("tempUpdate30", "proCount==0")
            }
            2 -> {
                deviceState.deviceTemps = arrayListOf(
                    decodeValue(data.getIntValue(Data.FORMAT_UINT8, proCount + 5)!!, data.getIntValue(Data.FORMAT_UINT8, proCount + 6)!!),
                    decodeValue(data.getIntValue(Data.FORMAT_UINT8, proCount + 9)!!, data.getIntValue(Data.FORMAT_UINT8, proCount + 10)!!)
                )
            }

            else -> {
                deviceState.deviceTemps = ArrayList()
                for (i in 0 until proCount) {
                    deviceState.deviceTemps.add(decodeValue(data.getIntValue(Data.FORMAT_UINT8, i * 2 + 5)!!, data.getIntValue(Data.FORMAT_UINT8, i * 2 + 6)!!))
                }
            }
        }
        return deviceState
    }

    private fun parseAck(deviceState: DeviceData, data: Data): DeviceData {
        // An acknowledgement only marks the state complete.
        deviceState.isComplete = true
        return deviceState
    }

    private fun parseVersionUpdate(
        myBleManager: DeviceConnectionManager2,
        deviceState: DeviceData,
        data: Data
    ): DeviceData {
        val raw = data.getIntValue(Data.FORMAT_UINT8, 2)!!
        // The high nibble is the major part and the low nibble tenths: 0x21 (33) gives 2 + 0.1 =
        // 2.1.
        val version = raw / 16 + (raw % 16) / 10.0
        AppLogger.debug("versionUpdate", "version:$version")
        deviceState.setVersion(version)


        var ret = 2
        // Byte 1 equal to 0x02 sets mode 0 with four probes, and it asks for more only when the
        // version is above 2.1. Version 2.1 itself completes at once.
        when (data.getIntValue(Data.FORMAT_UINT8, 1)) {
            0x02 -> {
                deviceState.setMode(0)
                deviceState.setProbeCount(4)
                ret = if (deviceState.version > 2.1) {
                    1
                } else {
                    0
                }
            }
            else -> {
                // Byte 4 selects the mode. 0x12, 0x14 and 0x24 keep ret at 2, and an unlisted
                // value leaves mode unchanged and sets ret to 0.
                when (data.getIntValue(Data.FORMAT_UINT8, 4)) {
                    0x02 -> {
                        deviceState.mode = 4
                        deviceState.probeCount = 2
                        ret = 1
                    }
                    0x04 -> {
                        deviceState.mode = 5
                        deviceState.probeCount = 4
                        ret = 1
                    }
                    0x12 -> {
                        deviceState.mode = 14
                        deviceState.probeCount = 2
                    }
                    0x14 -> {
                        deviceState.mode = 10
                        deviceState.probeCount = 4
                    }
                    0x24 -> {
                        deviceState.mode = 15
                        deviceState.probeCount = 4
                    }
                    0x21 -> {
                        deviceState.mode = 21
                        deviceState.probeCount = 1
                        ret = 3
                    }
                    0x22 -> {
                        deviceState.mode = 22
                        deviceState.probeCount = 2
                        ret = 3
                    }
                    else -> {
                        ret = 0
                    }
                }
            }
        }

        // Any positive ret queues the version command. Zero marks the exchange complete instead.
        if (ret > 0) {
            myBleManager.enqueueWrite(BleCommands.getVersionCommand())
        } else {
            deviceState.isComplete = true
        }

        return deviceState
    }

    fun parseNotification(
        myBleManager: DeviceConnectionManager2,
        deviceState: DeviceData,
        data: Data
    ): DeviceData {
        var outputState = deviceState
        AppLogger.debug("notificationDataUpdate", "TP920DataChangeUtils:$data")

        // Every notification is logged above. An unlisted first byte returns the state unchanged.
        when (data.getIntValue(Data.FORMAT_UINT8, 0)) {
            0x01 -> outputState = parseModeSettings(myBleManager, outputState, data)
            0x25 -> outputState = parseHistoryData(outputState, data)

            0x26 -> outputState = parseFlagData(outputState, data)
            0x28 -> outputState = parseAck(outputState, data)
            0x30 -> outputState = parseRecordData(outputState, data)
            0x41 -> outputState = parseVersionUpdate(myBleManager, outputState, data)
        }

        return outputState
    }
}
