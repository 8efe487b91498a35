package command

import no.nordicsemi.android.ble.data.Data

/**
 * The frames written to a thermometer. Byte 0 is the command id, which the device echoes in its
 * reply; temperatures are 16 bits little-endian in the device's encoding (TempConverter.toDeviceTemp).
 */
object CommandBuilder {
    fun buildProbeCommand(probe: Int) = frame(0x01, probe)

    fun buildStatusCommand() = frame(0x06)

    fun buildSettingCommand(value: Int) = frame(0x09, value)

    fun buildTempAlarm(probe: Int, alarmOn: Boolean, temp: Int) =
        frame(0x04, probe, if (alarmOn) 1 else 0, temp and 0xFF, temp shr 8 and 0xFF)

    fun buildAmbientAlarm(probe: Int, alarmOn: Boolean, high: Int, low: Int) =
        frame(0x84, probe, if (alarmOn) 1 else 0, high and 0xFF, high shr 8 and 0xFF, low and 0xFF, low shr 8 and 0xFF)

    fun buildUnitCommand(celsius: Boolean) = frame(0x14, if (celsius) 0 else 1)

    fun buildModeCommand(mode: Int) = frame(0x18, mode)

    fun buildIdleCommand() = frame(0x13)

    internal fun frame(vararg bytes: Int) = Data(ByteArray(bytes.size) { bytes[it].toByte() })
}
