/*
 * Converts Celsius readings into the integers and strings the UI shows. Celsius display rounds up
 * and Fahrenheit rounds half up. The formatters map results of -300 or below to a placeholder
 * whose width ("---" or "--") depends on the method.
 */
package cn.com.telnevia.firehawk.myutils

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Each integer result passes through BigDecimal.setScale and then toShort, so values beyond the
 * 16-bit range wrap. Examples: toFahrenheit(20.5) is 68.9 → 69, toCelsius(100) is 37.8,
 * ceilToInt(-3.7) is -3, and toDisplayTemp(25.1) shows 26 in Celsius or 77 in Fahrenheit. String
 * inputs are parsed as doubles, so "--" throws everywhere except formatTempString.
 */
object TempConverter {

    /** 摄氏 → 华氏，四舍五入取整 */
    fun toFahrenheit(temp: Double): Int =
        (BigDecimal(temp * 1.8 + 32).setScale(0, RoundingMode.HALF_UP)).toShort().toInt()

    /** 摄氏 → 华氏，四舍五入取整（Int 重载） */
    fun toFahrenheit(temp: Int): Int =
        (BigDecimal(temp * 1.8 + 32).setScale(0, RoundingMode.HALF_UP)).toShort().toInt()

    /** 华氏 → 摄氏，保留 1 位小数 */
    fun toCelsius(temp: Int): Double =
        (BigDecimal((temp - 32) / 1.8).setScale(1, RoundingMode.HALF_UP)).toDouble()

    /** 向下取整 */
    fun floorToInt(temp: Double): Int =
        (BigDecimal(temp).setScale(0, RoundingMode.FLOOR)).toShort().toInt()

    /** 向上取整（摄氏展示用，如 25.1 → 26） */
    fun ceilToInt(temp: Double): Int =
        (BigDecimal(temp).setScale(0, RoundingMode.CEILING)).toShort().toInt()

    /** 字符串 → 向上取整 Int */
    fun parseCeilToInt(tempStr: String?): Int =
        (BigDecimal(java.lang.Double.valueOf(tempStr)).setScale(0, RoundingMode.CEILING)).toShort().toInt()

    /**
     * 摄氏度用向上取整，华氏度用四舍五入取整。
     */
    fun toDisplayTemp(temp: Double, isCelsius: Boolean): Int =
        if (isCelsius) ceilToInt(temp) else toFahrenheit(temp)

    /** 字符串温度 → 展示用 Int */
    fun toDisplayTempFromString(tempC: String, isCelsius: Boolean): Int =
        if (isCelsius) parseCeilToInt(tempC) else toFahrenheit(tempC.toDouble())

    /**
     * 格式化温度（带单位），如 "25℃"、"77℉"
     * 摄氏度用向上取整，华氏度用四舍五入取整。
     * 超出合理范围（<= -300）时显示 "---"（保留单位后缀）。
     */
    fun formatTempWithUnit(temp: Double, isCelsius: Boolean): String =
        if (isCelsius) {
            val num = ceilToInt(temp)
            // -300 itself counts as invalid, since the test is strictly greater.
            if (num > -300) "$num℃" else "---℃"
        } else {
            val num = toFahrenheit(temp)
            if (num > -300) "$num℉" else "---℉"
        }

    /**
     * 格式化温度（不带单位，"---" 表示无效值）。
     * 摄氏度用向上取整，华氏度用四舍五入取整。
     */
    fun formatTemp(temp: Double, isCelsius: Boolean): String =
        if (isCelsius) {
            val t = ceilToInt(temp)
            if (t > -300) t.toString() else "---"
        } else {
            val t = toFahrenheit(temp)
            if (t > -300) t.toString() else "---"
        }

    /**
     * 格式化温度（不带单位，"--" 表示无效值）。
     */
    fun formatTempDashed(temp: Double, isCelsius: Boolean): String =
        if (isCelsius) {
            val t = ceilToInt(temp)
            if (t > -300) t.toString() else "--"
        } else {
            val t = toFahrenheit(temp)
            if (t > -300) t.toString() else "--"
        }

    /**
     * 格式化字符串形式 double 温度（如 32.0）。
     * 摄氏度用向上取整，华氏度用四舍五入取整。
     */
    fun formatTempString(tempDoubleStr: String, isCelsius: Boolean): String =
        if (tempDoubleStr == "--" || tempDoubleStr.isEmpty()) "--"
        else {
            // Only "--" and empty are screened; any other non-numeric text throws
            // NumberFormatException.
            val d = tempDoubleStr.toDouble()
            if (isCelsius) {
                val t = ceilToInt(d)
                if (t > -300) t.toString() else "--"
            } else {
                val t = toFahrenheit(d)
                if (t > -300) t.toString() else "--"
            }
        }

    /**
     * 将下划线分隔的字符串温度数组分割为 Int 数组，按单位转换。
     * 摄氏度用向上取整，华氏度用四舍五入取整。
     */
    fun splitTemps(tempStr: String, isCelsius: Boolean): IntArray {
        // For example, "60_70" in Fahrenheit gives [140, 158]. An empty part, as from "60_",
        // throws NumberFormatException.
        val parts = tempStr.split("_")
        return IntArray(parts.size) { i ->
            val d = parts[i].toDouble()
            if (isCelsius) ceilToInt(d) else toFahrenheit(d)
        }
    }

    /** 摄氏 → 设备温度值（偏移 30，与通知帧的解码相反），如 70.0 → 100 */
    fun toDeviceTemp(tempC: Double): Int =
        (BigDecimal(tempC + 30).setScale(0, RoundingMode.HALF_UP)).toShort().toInt()
}
