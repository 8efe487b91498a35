/*
 * MainActivity's timerTick implements it and passes both calls on to the listeners fragments
 * register through setTimerRunListener.
 */
package cn.com.telnevia.firehawk.data

import cn.com.telnevia.firehawk.sql.data.DeviceData

/** Told once a second, after the probe timers have counted down. */
interface BoundDevicesListener {
    fun boundDevicesTimerRun(deviceList: ArrayList<DeviceData>)
    fun curDeviceTimerRun(deviceData: DeviceData)
}
