/*
 * initialize fetches the Nordic compat scanner. startScan runs a low-latency scan with
 * ScanConfig's filters, and every result, single or batched, reaches scanResultListener one at a
 * time. The scanning flag follows start, stop and failure, and scanState takes a snapshot of it.
 */
package cn.com.telnevia.firehawk.ble

import android.annotation.SuppressLint
import android.app.Application
import ble.ScanConfig
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

/** Scans for thermometers by ScanConfig's filters and hands each result to scanResultListener. */
@SuppressLint("MissingPermission")
class MyBleScanManager(private val application: Application) {
    class ScanState(private val scanning: Boolean) {
        fun isScanning() = scanning
    }

    var scanResultListener: ((ScanResult) -> Unit)? = null
    private var scanner: BluetoothLeScannerCompat? = null
    private var scanning = false

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            scanResultListener?.invoke(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            scanning = false
        }
    }

    /**
     * Must run before startScan: without it the scanner is null, no scan starts and scanning stays
     * false.
     */
    fun initialize() {
        scanner = BluetoothLeScannerCompat.getScanner()
    }

    fun startScan() {
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setUseHardwareBatchingIfSupported(false)
            .build()
        scanner?.startScan(ScanConfig.buildScanFilters(), settings, callback)
        // True from the start call, before any result arrives; a later onScanFailed clears it.
        scanning = scanner != null
    }

    fun stopScan() {
        // The call reaches the scanner only while the flag says a scan is running.
        if (scanning) scanner?.stopScan(callback)
        scanning = false
    }

    fun scanState() = ScanState(scanning)
}
