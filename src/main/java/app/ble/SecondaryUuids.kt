package app.ble

import ble.UuidProvider
import ble.UuidSetA

/** The optional second service a thermometer may offer beside its profile's service. */
object SecondaryUuids : UuidProvider by UuidSetA()
