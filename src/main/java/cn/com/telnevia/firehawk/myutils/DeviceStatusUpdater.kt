/*
 * Keeps, per device id, a state and a reference Fahrenheit reading for each probe slot, plus a
 * temperature history. Each updateCookingEstimate call writes the slot's remaining-time estimate
 * into deviceData.leftTime. A slot moves from state 0 (waiting for a rise) to 1 (waiting for a 5
 * °F climb) to 2 (recording and fitting), where estimateMinutes extrapolates the history to the
 * target. Reaching the target, losing the target or losing the probe resets the slot.
 */
package cn.com.telnevia.firehawk.myutils

import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.sql.data.DeviceData

object DeviceStatusUpdater {
    private val states = mutableMapOf<String, IntArray>()
    private val lastTemps = mutableMapOf<String, IntArray>()
    private val histories = mutableMapOf<String, Array<ArrayList<Int>>>()
    private val flags = mutableMapOf<String, BooleanArray>()

    fun updateCookingEstimate(deviceData: DeviceData) {
        // The slot arrays hold two entries, so they cover probe indexes 0 and 1.
        if (!states.containsKey(deviceData.deviceId)) {
            states[deviceData.deviceId] = intArrayOf(0, 0)
            lastTemps[deviceData.deviceId] = intArrayOf(0, 0)
            histories[deviceData.deviceId] = arrayOf(ArrayList(), ArrayList())
            flags[deviceData.deviceId] = booleanArrayOf(false, false)
        }
        val state = states[deviceData.deviceId]!!
        val lastTemp = lastTemps[deviceData.deviceId]!!
        val history = histories[deviceData.deviceId]!!
        for (proIndex in 0 until deviceData.probeCount) {
            // Settings and temperatures come two per probe, so probe p reads index 2p. A blank or
            // "--" setting means no target.
            val hasTarget = deviceData.meatTempSetting[proIndex * 2].isNotEmpty() &&
                    deviceData.meatTempSetting[proIndex * 2] != "--"
            val isProbeInserted = deviceData.deviceTemps[proIndex * 2] > 0.0 &&
                    deviceData.probeStates[proIndex] == 1
            if (hasTarget && isProbeInserted) {
                // Estimation works on whole Fahrenheit degrees whatever unit is shown, so the
                // 5-degree step and the fit share one scale.
                val currentTemp =
                    TempConverter.toDisplayTemp(deviceData.deviceTemps[proIndex * 2], false)   // 华氏，用于剩余时间估算
                // A range "min_max" is estimated towards its first value, as the probe page shows it.
                val setting = deviceData.meatTempSetting[proIndex * 2].split("_")[0]
                val targetTemp =
                    TempConverter.toDisplayTempFromString(setting, false)    // 华氏，用于剩余时间估算
                // Zero marks a reset slot. Seeding it with the current reading keeps state 0 from
                // seeing a rise at once.
                if (lastTemp[proIndex] == 0) lastTemp[proIndex] = currentTemp

                val isCelsius = SettingDataUtil.getSetting().isCelsius()
                val curDisplay =
                    TempConverter.toDisplayTemp(deviceData.deviceTemps[proIndex * 2], isCelsius)
                val targetDisplay = TempConverter.toDisplayTempFromString(setting, isCelsius)
                // The done test uses the shown unit so it agrees with the screen. In Celsius, a
                // 62.1 reading against target 63 rounds to 63 ≥ 63 and sets leftTime to 0.
                if (curDisplay >= targetDisplay) {
                    deviceData.leftTime[proIndex] = 0
                    state[proIndex] = 0
                    lastTemp[proIndex] = 0
                    history[proIndex].clear()
                } else {
                    when (state[proIndex]) {
                        0 -> {
                            // The reference follows flat or falling readings until one rises above
                            // it. A leftTime of -1 means no estimate.
                            if (currentTemp > lastTemp[proIndex]) state[proIndex] = 1
                            else lastTemp[proIndex] = currentTemp
                            deviceData.leftTime[proIndex] = -1
                        }

                        1 -> {
                            if (currentTemp - lastTemp[proIndex] >= 5) {
                                state[proIndex] = 2
                                lastTemp[proIndex] = currentTemp
                            }
                        }

                        2 -> {
                            // Trimming before adding keeps the history at 420 entries or fewer,
                            // dropping the oldest down to 360.
                            if (history[proIndex].size >= 420) {
                                while (history[proIndex].size > 360) history[proIndex].removeFirst()
                            }
                            history[proIndex].add(currentTemp)
                            // A fit runs at sizes 120, 150, 180 and so on, and at 390 and 420 once
                            // trimming starts. Between fits a positive estimate counts down by one
                            // per call, and -1 stays -1.
                            if (history[proIndex].size >= 120 && history[proIndex].size % 30 == 0) {
                                deviceData.leftTime[proIndex] = estimateMinutes(targetTemp, history[proIndex])
                            } else if (deviceData.leftTime[proIndex] > 0) deviceData.leftTime[proIndex]--
                        }
                    }
                }
            } else {
                deviceData.leftTime[proIndex] = -1
                state[proIndex]=0
                lastTemp[proIndex] = 0
                histories[deviceData.deviceId]!![proIndex].clear()
            }
        }
    }


    // 对温度历史做线性回归，估算达到目标温度还需的时长
    private fun estimateMinutes(target: Int, tempFList: ArrayList<Int>): Int {
        val n = tempFList.size
        var sumX = 0.0;
        var sumY = 0.0;
        var sumXY = 0.0;
        var sumX2 = 0.0
        for (i in tempFList.indices) {
            sumX += (i + 1); sumY += tempFList[i]; sumXY += (i + 1) * tempFList[i]; sumX2 += (i + 1) * (i + 1)
        }
        // Least-squares slope over x = 1..n. For example, readings 100..219 (n 120) give slope 1
        // and intercept 99, so target 250 is reached at x 151 and the result is 151 - 120 = 31.
        val slope = (n * sumXY - sumX * sumY) / (n * sumX2 - sumX * sumX)
        if (slope <= 0) return -1
        val intercept = sumY / n - slope * sumX / n
        val minutes = (((target - intercept) / slope).toInt() - n)
        return if (minutes > 0) minutes else -1
    }
}
