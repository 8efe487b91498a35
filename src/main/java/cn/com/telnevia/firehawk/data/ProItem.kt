/*
 * Built with all of a probe page's values at once; only the four alarm and vibration switches and
 * recordingState can change afterwards.
 */
package cn.com.telnevia.firehawk.data

/**
 * One probe page: a probe of a bound device with its readings, targets and switches, as the probe
 * pages show it. proIndex is the probe (0, 1) of a two-probe device, or -1 to -5 for the model of a
 * one-probe device; targetTemps holds the probe's target, ambientTempSettings its ambient range.
 */
class ProItem(
    val deviceId: String,
    val deviceIndex: Int,
    val proIndex: Int,
    val isConnected: Boolean,
    val isTemperatureMode: Boolean,
    private val battery: Int,
    val deviceType: Int,
    private val meatIndex: Int,
    private val presetName: String,
    private val presetIndex: Int,
    val isRunning: Boolean,
    private val currentTemp: Double,
    private val probeTemp: Double,
    private val targetTemps: ArrayList<Double>,
    private val ambientTempSettings: ArrayList<Double>,
    private val remainingSeconds: Int,
    val timer: Int,
    var isAlarmOn: Boolean,
    var isVibrationOn: Boolean,
    var isAmbientAlarmOn: Boolean,
    var isAmbientVibrationOn: Boolean,
    private var recordingState: Int
) {
    /**
     * The private values are read through these functions; batteryLevel reads battery.
     */
    fun batteryLevel() = battery
    fun meatIndex() = meatIndex
    fun presetName() = presetName
    fun presetIndex() = presetIndex
    fun currentTemp() = currentTemp
    fun probeTemp() = probeTemp
    /**
     * Both return the list itself, so changes made through them reach this item.
     */
    fun targetTemps() = targetTemps
    fun ambientTempSettings() = ambientTempSettings
    fun remainingSeconds() = remainingSeconds
    fun recordingState() = recordingState
    /**
     * The one private value that changes, and only through this setter.
     */
    fun setRecordingState(state: Int) {
        recordingState = state
    }
}
