package listener

import cn.com.telnevia.firehawk.sql.data.DeviceData

/** Told of every change of a bound device's data; curDeviceChange only for the selected device. */
interface DeviceChangeListener {
    fun deviceChange(changedDevice: DeviceData)
    fun curDeviceChange(changedDevice: DeviceData)
}
