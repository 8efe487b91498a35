package cn.com.telnevia.firehawk.ble.dfu

/** Holds a firmware update; the app starts none yet. */
class DfuController
