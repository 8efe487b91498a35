package cn.com.telnevia.firehawk.data

import java.util.Objects

data class AlarmData(
    val device: String,
    val probe: Int,
    val alarmType: Int,
    val tempAlarmType: Int,
    val curTemp: Double,
    val alarmTimeMs: Long,
    val alarmText: String?,
    var isNew: Boolean = true,
) {
    // equal when device, probe and alarm type match
    override fun equals(other: Any?): Boolean {
        // Any argument other than an AlarmData fails this cast.
        other as AlarmData
        // Temperature, time, text and the new flag do not affect equality.
        return device == other.device && probe == other.probe && alarmType == other.alarmType
    }

    // built from the same three fields as equals, so equal alarms hash alike
    override fun hashCode(): Int = Objects.hash(device, probe, alarmType)
}
