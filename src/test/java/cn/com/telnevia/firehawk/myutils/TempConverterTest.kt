/*
 * Pins the display rounding of TempConverter: Celsius rounds up towards positive infinity,
 * Fahrenheit converts and then rounds half up, and the -999.9 reading becomes dashes in every
 * format, with or without a unit.
 */
package cn.com.telnevia.firehawk.myutils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TempConverterTest {
    @Test
    fun celsiusRoundsUpAndFahrenheitRoundsHalfUp() {
        assertEquals("26℃", TempConverter.formatTempWithUnit(25.1, true))
        // 25.3 × 1.8 + 32 = 77.54 °F, which half-up rounding takes to 78.
        assertEquals("78℉", TempConverter.formatTempWithUnit(25.3, false))
        assertEquals(77, TempConverter.toFahrenheit(25))
        assertEquals(25.0, TempConverter.toCelsius(77), 0.0)
        // Each part of the underscore pair is rounded on its own, so 12.5 goes up to 13 and 30
        // stays 30.
        assertArrayEquals(intArrayOf(13, 30), TempConverter.splitTemps("12.5_30", true))
        // up is towards positive: below zero too
        assertEquals("0℃", TempConverter.formatTempWithUnit(-0.5, true))
        assertEquals("-25℃", TempConverter.formatTempWithUnit(-25.1, true))
        assertEquals(-25, TempConverter.toDisplayTempFromString("-25.1", true))
    }

    @Test
    fun invalidReadingsShowDashes() {
        assertEquals("---", TempConverter.formatTemp(-999.9, true))
        assertEquals("---℉", TempConverter.formatTempWithUnit(-999.9, false))
        assertEquals("--", TempConverter.formatTempDashed(-999.9, true))
        assertEquals("--", TempConverter.formatTempString("--", false))
    }
}
