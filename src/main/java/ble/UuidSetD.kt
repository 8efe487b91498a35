/*
 * All three UUIDs are full strings parsed by UUID.fromString, and they differ only in their first
 * group.
 */
package ble

import java.util.UUID

class UuidSetD : UuidProvider {
    override fun getServiceUuid(): UUID = UUID.fromString("1086FFF2-3343-4817-8BB2-B32206336CE8")
    override fun getWriteUuid(): UUID = UUID.fromString("1086FFF0-3343-4817-8BB2-B32206336CE8")
    override fun getNotifyUuid(): UUID = UUID.fromString("1086FFF1-3343-4817-8BB2-B32206336CE8")
}
