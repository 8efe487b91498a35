/*
 * Service and notify UUIDs are expanded from short hex codes by BleUuids.toBleUuid, while the
 * write UUID is a full literal.
 */
package ble

import app.ble.BleUuids
import java.util.UUID

class UuidSetB : UuidProvider {
    override fun getServiceUuid(): UUID = BleUuids.toBleUuid("FFF2")
    override fun getWriteUuid(): UUID = UUID.fromString("0B863E05-BA64-4F7A-922D-007FD52DCAA9")
    override fun getNotifyUuid(): UUID = BleUuids.toBleUuid("FFF1")
}
