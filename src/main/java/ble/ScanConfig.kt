/*
 * Holds fixed BLE scan settings: a list of device names, a constant on/off flag, and scan filters
 * built from entries of that list. The getters return the same array instances, not copies, so any
 * change made to them through a caller also changes later filter building.
 */
package ble

import android.os.Build
import no.nordicsemi.android.support.v18.scanner.ScanFilter

object ScanConfig {

    /**
     * This is a compile-time constant, so isEnabled returns false unless the value here is edited.
     */
    private const val enabled = false // true — включить , false - выключить
    private val commonNames: Array<String> = arrayOf(
        "Thermopro",    // index 0
        "TP901",        // index 1
        "TP902",        // index 2
        "TP960R",       // index 3
        "SmartBBQ",     // index 4
        "TP962R",       // index 5
        "I61",          // index 6
        "TP970R",       // index 7
        "TP960W",       // index 8
        "I61W"          // index 9
    )
    /**
     * Built once, when the object is first initialized, from commonNames entries 8 and 9.
     */
    private val altNames: Array<String> = arrayOf(commonNames[8], commonNames[9])
    private val dfuNames: Array<String> = arrayOf("YKE-C2-DFU", "YKE-D4-DFU", "YKE-B-DFU", "YKE-E4-DFU") // DFU device names

    private val retryCount = 3
    private val intervalMs = 200
    private val timeoutMs = 10_000L
    private val scanPeriodMs = 500L

    fun isEnabled() = enabled

    fun getCommonNames(): Array<String> = commonNames

    fun getAltNames(): Array<String> = altNames

    fun getMode(): Int = 1

    // name filters are only used below API 33
    fun buildScanFilters(): List<ScanFilter> = if (Build.VERSION.SDK_INT >= 33) {
        // From API 33 no filters are returned. Below API 33, one exact-name filter is built for
        // each of commonNames entries 3, 5, 6, 7 and 8, and the other entries are left out.
        arrayListOf()
    } else arrayListOf(
        ScanFilter.Builder().setDeviceName(commonNames[3]).build(),
        ScanFilter.Builder().setDeviceName(commonNames[5]).build(),
        ScanFilter.Builder().setDeviceName(commonNames[6]).build(),
        ScanFilter.Builder().setDeviceName(commonNames[7]).build(),
        ScanFilter.Builder().setDeviceName(commonNames[8]).build(),
    )
}
