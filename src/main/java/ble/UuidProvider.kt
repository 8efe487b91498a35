/*
 * Implementers supply the service, write and notify UUIDs; getControlUuid returns the notify UUID
 * unless an implementer overrides it.
 */
package ble

import java.util.UUID

/**
 * The GATT service and characteristics of one thermometer profile. Notifications are enabled on
 * the control characteristic, which is the profile's notify characteristic.
 */
interface UuidProvider {
    fun getServiceUuid(): UUID
    fun getWriteUuid(): UUID
    fun getNotifyUuid(): UUID
    fun getControlUuid(): UUID = getNotifyUuid()
}
