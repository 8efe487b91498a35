/*
 * Decodes measurement notifications by their first byte into DeviceData, and forwards index
 * updates and command results to an optional listener. Opcode 0x02 opens a chunked transfer of
 * 6-byte records. While that transfer runs, each later notification is appended raw and the opcode
 * switch is skipped, until the expected byte count arrives. The transfer flags, buffer and
 * listener live in this singleton object, so every caller shares them. reset() stops an unfinished
 * transfer.
 */
package app.ble

import app.ble.device.DeviceConnectionManager2
import cn.com.telnevia.firehawk.myutils.AppLogger
import listener.DeviceDataListener
import no.nordicsemi.android.ble.data.Data
import cn.com.telnevia.firehawk.sql.data.DeviceData

object MeasurementParser {
    /**
     * While true, parse hands every notification to appendChunk.
     */
    private var receivingChunks = false
    /**
     * The number of 6-byte records announced by the 0x02 frame.
     */
    private var expectedCount = 0
    private var receivedBytes = 0
    /**
     * Replaced at each new transfer. reset and completion leave its contents in place.
     */
    private var buffer = ByteArray(0)

    /**
     * When null, the index and command callbacks are skipped.
     */
    private var listener: DeviceDataListener? = null


    /**
     * Clears the transfer progress so the next notification is dispatched by opcode again. The
     * buffer is not cleared.
     */
    fun reset() {
        receivingChunks = false
        expectedCount = 0
        receivedBytes = 0

    }

    /**
     * 更新index并通知listener
     */
    private fun handleIndexUpdate(deviceState: DeviceData, data: Data): DeviceData {

        deviceState.setProbeIndex(data.getIntValue(Data.FORMAT_UINT8, 1)!!)
        listener?.onIndexUpdate(deviceState, data.getIntValue(Data.FORMAT_UINT8, 1)!!)
        return deviceState;
    }


    /**
     *
     * 检查retry
     */
    private fun parseSingleSample(deviceState: DeviceData, data: Data): DeviceData {

        // Byte 1 selects the probe: its battery goes to slot probeIndex, and its two temperatures
        // go to slots probeIndex*2 and probeIndex*2+1.
        val probeIndex = data.getIntValue(Data.FORMAT_UINT8, 1)!!
        val temp0 = decodeReading(data.getIntValue(Data.FORMAT_UINT8, 2), data.getIntValue(Data.FORMAT_UINT8, 3))
        val temp1 = decodeReading(data.getIntValue(Data.FORMAT_UINT8, 6), data.getIntValue(Data.FORMAT_UINT8, 7))

        deviceState.getProBattery()[probeIndex] = decodeBatteryLevel(data.getIntValue(Data.FORMAT_UINT8, 4), data.getIntValue(Data.FORMAT_UINT8, 5))

        // The sample is accepted when both readings are below 300, which resets retries. The first
        // three out-of-range samples only raise the retry count and are dropped. Once retries
        // reaches 3, later out-of-range samples are written and the count is left at 3. The -999.9
        // sentinel is below 300, so it counts as accepted.
        if (temp0 < 300 && temp1 < 300) {
            deviceState.setRetries(0)
        } else if (deviceState.getRetries() < 3) {
            deviceState.setRetries(deviceState.getRetries() + 1)
            return deviceState
        }

        // Reached only for an accepted sample or one taken after three retries, and it marks that
        // probe with state 1.
        deviceState.getProbeStates()[probeIndex] = 1
        deviceState.getDeviceTemps()[probeIndex * 2] = temp0
        deviceState.getDeviceTemps()[probeIndex * 2 + 1] = temp1

        return deviceState
    }

    private fun decodeReading(lsb: Int?, msb: Int?): Double {
        // Bytes form a little-endian 16-bit value less 30: lsb 0x2C and msb 0x01 give 300 - 30 =
        // 270.0. An all-0xff pair gives -999.9.
        return if (lsb == 0xff && msb == 0xff) -999.9 else (msb!!.shl(8) + lsb!!).and(0xffff) * 1.0 - 30
    }

    private fun decodeBatteryLevel(lsb: Int?, msb: Int?): Int {
        var battery = msb!!.shl(8)+lsb!!
        battery = battery.and(0xffff)
        var ret = 0
        // The 16-bit voltage maps to four levels. For example, lsb 0x0A and msb 0x0A give 2570,
        // which falls in 2451..2600 and returns 66.
        if (battery in 0..2310) {
            ret = 0
        } else if (battery in 2311..2450) {
            ret = 33
        } else if (battery in 2451..2600) {
            ret = 66
        } else if (battery >= 2601) {
            ret = 100
        }
        AppLogger.info("getBattery", "voltage:" +battery+"   battery:"+ret)

        return ret
    }

    private fun parseBatteryLevel(deviceState: DeviceData, data: Data): DeviceData {
        // Any nonzero byte 1 sets battery 0, and zero sets 100.
        deviceState.setBattery(if (data.getIntValue(Data.FORMAT_UINT8, 1)!! > 0) 0 else 100)
        return deviceState
    }

    /**
     * 读取当前index的两个温度值
     */
    private fun parseTwoSamples(deviceState: DeviceData, data: Data): DeviceData {
        // A negative probe index skips decoding, but the frame is still marked complete below.
        if (deviceState.getProbeIndex() >= 0) {
            // This frame has no index byte, so its fields sit one byte earlier than in the 0x10
            // frame.
            val temp0 = decodeReading(data.getIntValue(Data.FORMAT_UINT8, 1), data.getIntValue(Data.FORMAT_UINT8, 2))
            val temp1 = decodeReading(data.getIntValue(Data.FORMAT_UINT8, 5), data.getIntValue(Data.FORMAT_UINT8, 6))

            deviceState.getProBattery()[deviceState.getProbeIndex()] = decodeBatteryLevel(data.getIntValue(Data.FORMAT_UINT8, 3), data.getIntValue(Data.FORMAT_UINT8, 4))

            // This uses the same accept-or-retry rule as parseSingleSample, but a retried sample
            // does not return early. Completion is flagged either way.
            if (temp0 < 300 && temp1 < 300) {
                deviceState.setRetries(0)
                deviceState.getDeviceTemps()[deviceState.getProbeIndex() * 2] = temp0
                deviceState.getDeviceTemps()[deviceState.getProbeIndex() * 2 + 1] = temp1
            } else if (deviceState.getRetries() < 3) {
                deviceState.setRetries(deviceState.getRetries() + 1)
            } else {
                deviceState.getDeviceTemps()[deviceState.getProbeIndex() * 2] = temp0
                deviceState.getDeviceTemps()[deviceState.getProbeIndex() * 2 + 1] = temp1
            }
        }

        deviceState.setComplete(true)
        return deviceState
    }

    private fun parseDeviceIndex(
        deviceState: DeviceData,
        data: Data,
        myBleManager: DeviceConnectionManager2
    ): DeviceData {

        // Byte 1 is the probe slot and byte 2 its state. Both first temperature slots are reset to
        // -999.9 on every such frame.
        val index = data.getIntValue(Data.FORMAT_UINT8, 1)!!
        val probeState = data.getIntValue(Data.FORMAT_UINT8, 2)!!;
        deviceState.getDeviceTemps()[0] = -999.9;
        deviceState.getDeviceTemps()[1] = -999.9;

        // An index at or past the end appends probeState, so it lands at the current size.
        if (deviceState.getProbeStates().size <= index) {
            deviceState.getProbeStates().add(probeState)
        } else {
            deviceState.getProbeStates()[index] = probeState
        }

        return deviceState
    }

    private fun parseCommandResult(deviceState: DeviceData, data: Data): DeviceData {
        // Byte 1 becomes the code and is passed to the listener too.
        deviceState.setCode(data.getIntValue(Data.FORMAT_UINT8, 1)!!);
        listener?.onCommandResult(deviceState, data.getIntValue(Data.FORMAT_UINT8, 1)!!)
        return deviceState;
    }

    private fun startChunkedTransfer(deviceState: DeviceData, data: Data): DeviceData {
        // Byte 4 gives the record count. A count of zero starts no transfer and leaves the flags
        // untouched.
        expectedCount = data.getIntValue(Data.FORMAT_UINT8, 4)!!
        if (expectedCount > 0) {
            // The buffer holds count × 6 bytes, and the first payload starts at byte 5. A count of
            // 3 gives an 18-byte buffer, and a 20-byte first frame copies 15 of them.
            buffer = ByteArray(expectedCount * 6)
            val raw = data.value!!
            val length = minOf(maxOf(raw.size - 5, 0), buffer.size)
            if (length > 0) {
                System.arraycopy(raw, 5, buffer, 0, length)
            }
            // If the first frame already fills the buffer, receivingChunks stays false and no
            // chunks are awaited.
            if (length < expectedCount * 6) {
                receivedBytes = length
                receivingChunks = true
            }
        }
        return deviceState
    }

    private fun appendChunk(deviceState: DeviceData, data: Data): DeviceData {
        val raw: ByteArray = data.value!!
        // Copies no more than the space left: with 3 bytes free, a 20-byte chunk copies 3 and the
        // rest is dropped.
        val length = minOf(raw.size, maxOf(buffer.size - receivedBytes, 0))
        System.arraycopy(raw, 0, buffer, receivedBytes, length)
        receivedBytes += length
        // Once the byte count is reached, the counters reset and parse goes back to dispatching by
        // opcode.
        if (receivedBytes >= expectedCount * 6) {
            receivingChunks = false
            expectedCount = 0
            receivedBytes = 0
        }
        return deviceState
    }


    /**
     * Parses a notification into the device state.
     *
     * @param data   BLE data to be parsed.
     * @return the updated device state.
     */
    fun parse(myBleManager: DeviceConnectionManager2, deviceState: DeviceData, data: Data): DeviceData {

        var outputState = deviceState
        // During a transfer the first byte is not inspected, so a chunk starting with a known
        // opcode is still stored as data.
        if (receivingChunks) {
            outputState = appendChunk(outputState, data)
        } else {
            // An unlisted opcode returns the state unchanged.
            when (data.getIntValue(Data.FORMAT_UINT8, 0)) {
                0x10 -> {
                    outputState = parseSingleSample(outputState, data)
                }
                0x01 -> {
                    outputState = parseTwoSamples(outputState, data)
                }
                0x02 -> {
                    outputState = startChunkedTransfer(outputState, data)
                }
                //读取BAT
                0x05, 0x11 -> {
                    outputState = parseBatteryLevel(outputState, data)
                }
                0x14 -> {
                    outputState = handleIndexUpdate(outputState, data)
                }
                0x12 -> {
                    outputState = parseDeviceIndex(outputState, data, myBleManager)
                }
                0x13 -> {

                    outputState = parseCommandResult(outputState, data)

                }

            }
        }
        return outputState

    }
    /**
     * Replaces any earlier listener, and null turns the callbacks off.
     */
    fun setListener(listener: DeviceDataListener?) {
        this.listener = listener
    }

}
