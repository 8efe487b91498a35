/*
 * Holds the application context, the DFU callback passed in, a new DfuController, and constant
 * probeFactors and mtuSize values, all fixed at construction.
 */
package app.ble.device

import android.app.Application
import android.content.Context
import cn.com.telnevia.firehawk.ble.dfu.DfuController
import listener.DfuDeviceCallback

class DfuManager(application: Application, dfuDeviceCallback: DfuDeviceCallback) {

    private val context: Context = application
    private val dfuCallback: DfuDeviceCallback = dfuDeviceCallback
    private val probeFactors: DoubleArray = doubleArrayOf(2.2, 1.0, 1.2)
    private val dfuController: DfuController = DfuController()
    private val mtuSize: Int = 247
}
