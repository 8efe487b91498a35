package ble

import app.ble.BleUuids
import java.util.UUID

class UuidSetA : UuidProvider {
    /**
     * Short hex strings are expanded by BleUuids.toBleUuid.
     */
    override fun getServiceUuid(): UUID = BleUuids.toBleUuid("2C01")
    override fun getWriteUuid(): UUID = BleUuids.toBleUuid("1850")
    override fun getNotifyUuid(): UUID = BleUuids.toBleUuid("2C00")
}
