package listener

/** Told when a bound device's link comes up or goes down, by device id. */
interface ConnectionCallback {
    fun onConnected(deviceId: String)
    fun onDisconnected(deviceId: String, reason: Int)
}
