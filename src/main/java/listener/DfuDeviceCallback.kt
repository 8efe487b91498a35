package listener

/** Told of firmware-update events; no update is started yet, so it has no events. */
interface DfuDeviceCallback
