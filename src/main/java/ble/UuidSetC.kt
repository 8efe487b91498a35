/*
 * Service and notify UUIDs come from short hex codes through BleUuids.toBleUuid, while the write
 * UUID is parsed in full.
 */
package ble

import app.ble.BleUuids
import java.util.UUID

class UuidSetC : UuidProvider {
    override fun getServiceUuid(): UUID = BleUuids.toBleUuid("FF01")
    override fun getWriteUuid(): UUID = UUID.fromString("93bb7cab-eb14-c5a9-2354-a24f4df9330f")
    override fun getNotifyUuid(): UUID = BleUuids.toBleUuid("FF02")
}
