package app.ble

import java.util.UUID

/**
 * 蓝牙UUID工具类
 * 提供UUID生成和转换功能
 */
object BleUuids {

    /**
     * 根据短码生成完整的蓝牙UUID
     * 
     * @param shortCode16 16位短码
     * @return 完整的128位蓝牙UUID
     */
    fun toBleUuid(shortCode16: String): UUID {
        // This expands a 16-bit short code into the Bluetooth base UUID.
        return UUID.fromString("0000${shortCode16}-0000-1000-8000-00805F9B34FB")
    }

}
