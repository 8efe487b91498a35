package listener

import cn.com.telnevia.firehawk.sql.data.DeviceData

/** Events the notification parsers report besides the readings they store on the device. */
interface DeviceDataListener {
    fun onIndexUpdate(deviceData: DeviceData, index: Int) {}
    fun onCommandResult(deviceData: DeviceData, code: Int) {}
    fun onUnitChanged(deviceData: DeviceData, unit: Int) {}
    fun onTimeUnitChanged(deviceData: DeviceData, timeUnit: Int) {}
    fun onNotification(deviceData: DeviceData, notificationCode: Int) {}
    fun onHandlerError(deviceData: DeviceData, handlerErrCode: Int) {}
}
