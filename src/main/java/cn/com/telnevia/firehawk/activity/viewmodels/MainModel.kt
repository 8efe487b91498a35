/*
 * Coordinates the main screen's thermometer devices. It takes BLE scan results and device updates,
 * keeps the bound-device list and temperature history current, and decides when to raise target,
 * pre-alarm, over-temperature, low-battery, disconnect and probe-disconnect warnings. Device
 * changes enter through deviceChangeListener, which stores probe states, runs checkTempAlarm and
 * checkLowBattery, then passes the change to the tab listeners. Per-device arrays hold the last
 * readings, alarm levels and suppression counts. dismissAlarm raises the suppression counts to
 * suppressTicks, and tickCounters lowers the over-temperature and low-battery ones. init(fm,
 * context) must run before any alarm or dialog path, and inBackground, kept current by
 * ForegroundMonitor, chooses between a dialog and a notification.
 */
package cn.com.telnevia.firehawk.activity.viewmodels

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.activity.dialog.AddDeviceNoticeDialog
import cn.com.telnevia.firehawk.activity.dialog.DevicesOverDialog
import cn.com.telnevia.firehawk.activity.dialog.LowBatteryDialog
import cn.com.telnevia.firehawk.activity.dialog.OthersDialog
import cn.com.telnevia.firehawk.activity.dialog.RecordTipDialog
import cn.com.telnevia.firehawk.activity.dialog.ScanDeviceDialog
import cn.com.telnevia.firehawk.activity.dialog.ScanDeviceDialog.OnDeviceListener
import cn.com.telnevia.firehawk.activity.dialog.Tp96xAmbientDialog
import cn.com.telnevia.firehawk.activity.dialog.Tp96xOverTempDialog
import cn.com.telnevia.firehawk.activity.dialog.Tp96xProDialog
import cn.com.telnevia.firehawk.data.AlarmData
import cn.com.telnevia.firehawk.data.BoundDevicesListener
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.data.TempHistoryUtil
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.myutils.DeviceStatusUpdater
import cn.com.telnevia.firehawk.myutils.ForegroundMonitor
import cn.com.telnevia.firehawk.myutils.ForegroundMonitor.AppForegroundListener
import cn.com.telnevia.firehawk.myutils.OtherUtils
import cn.com.telnevia.firehawk.myutils.TempConverter
import app.ble.BleResponseHandler
import app.ble.MeasurementParser
import app.ble.device.DeviceConnectionManager
import listener.PhotoChangeListener
import listener.ConfirmDialogListener
import listener.ConnectionCallback
import listener.DeviceChangeListener
import listener.DeviceDataListener
import no.nordicsemi.android.support.v18.scanner.ScanResult
import cn.com.telnevia.firehawk.sql.data.DeviceData
import java.util.Date

/**
 * Constructing it needs a thread with a Looper, because handler is built on Looper.myLooper()!!,
 * which throws when the thread has none.
 */
class MainModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set only by init(); a string lookup, dialog or notification before that throws
     * UninitializedPropertyAccessException, and the same holds for fragmentManager.
     */
    private lateinit var appContext:Context

    private lateinit var fragmentManager:FragmentManager
    /**
     * Target of the pending RecordTipDialog, written by setRecordState and read back by the
     * dialog's confirm listener set in init, so only the most recent request is acted on.
     */
    private var recordDeviceId = ""
    private var recordTempIndex = 0
    /**
     * true means the confirm starts a new cooking record (from onRecordTempRequest); false means
     * it marks the slot normal (from showRecordReplaceDialog).
     */
    private var recordAppend = false

    /**
     * These dialogs stay null until init, so every ?. call on them does nothing before then.
     */
    private var lowBatteryDialog: LowBatteryDialog? = null
    private var proDialog: Tp96xProDialog? = null
    private var ambientDialog: Tp96xAmbientDialog? = null
    private var overTempDialog: Tp96xOverTempDialog? = null
    private var recordTipDialog: RecordTipDialog? = null

    /**
     * The single target or pre-alarm (types 1 and 2) being raised. A new alarm of either type
     * replaces it, and stopAlarmTone sets it back to null.
     */
    var curAlarm: AlarmData? = null
        private set
    /**
     * Over-temperature alarm (type 4), held apart from curAlarm so both can be active at once; the
     * tone stops only when both are null.
     */
    var curOverTempAlarm: AlarmData? = null
        private set

    /**
     * Created in init; checkNotificationPermission dereferences it with !!, so that call must come
     * after init.
     */
    private var notificationManager: NotificationManagerCompat? = null

    /**
     * Kept so that showOpenLocationDialog can ignore a request while its dialog is still showing.
     */
    private var locationDialog: AlertDialog? = null
    private var locationDialogBuilder: AlertDialog.Builder? = null
    /**
     * Set when the notification-permission prompt is shown, so the prompt appears at most once per
     * ViewModel instance.
     */
    private var notificationPrompt = false
    private var othersDialog: OthersDialog? = null
    private var devicesOverDialog: DevicesOverDialog? = null
    /**
     * Incremented before each background notification, so ids start at 1 and no notification
     * replaces an earlier one.
     */
    private var notificationId = 0
    /**
     * Compared with 3 in showOverTempAlarm; the over-temperature warning is shown or posted only
     * while this is 3 or less.
     */
    private var alarmPriority = 0
    /**
     * Single listener that tickCounters hands the bound device list on each call; separate from
     * the tab-keyed boundDevicesListeners map.
     */
    private var boundDevicesListener: BoundDevicesListener? = null
    //报警间隔时间记录
    /**
     * <String,Array> deviceId to temp array
     */
    private val tempAlarmCounts = LinkedHashMap<String, IntArray>()
    /**
     * <String,Array> deviceId to preTemp array
     */
    private val preTempAlarmCounts = LinkedHashMap<String, IntArray>()
    /**
     * <String,Array> deviceId to overTemp array
     */
    private val overTempAlarmCounts = LinkedHashMap<String, IntArray>()
    /**
     * <String,Array> deviceId to alarm level array
     */
    private val lastAlarmLevels = LinkedHashMap<String, IntArray>()
    /**
     * <String,Array> deviceId to lastTemps array
     */
    private val lastTemps = LinkedHashMap<String, DoubleArray>()
    /**
     * <String,Array> deviceId to lowBattery array
     */
    private val lowBatteryCounts = LinkedHashMap<String, IntArray>()
    /**
     * Written by the ForegroundMonitor callbacks. When true, warnings go to createNotification and
     * dialog show and dismiss calls are skipped; restoreAlarmDialogs re-shows what is still
     * pending.
     */
    var inBackground = false
    /**
     * Keyed by tab name: registering again under the same tab replaces the listener, and
     * LinkedHashMap dispatches in first-registration order.
     */
    private val deviceChangeListeners = LinkedHashMap<String, DeviceChangeListener>()
    private val photoChangeListeners = LinkedHashMap<String, PhotoChangeListener>()
    private val boundDevicesListeners = LinkedHashMap<String, BoundDevicesListener>()
    /**
     * Value written into a suppression slot when an alarm is dismissed. tickCounters lowers
     * over-temperature and low-battery slots by one per call, so those slots stay silent for 9999
     * calls.
     */
    private val suppressTicks = 9999
    /**
     * Channel for low-battery and device-disconnect notifications. Temperature alarms go to
     * tempChannelId, which is created with higher importance.
     */
    private val lowBatteryChannelId = "low_battery_channel_id"
    private val tempChannelId = "temp_channel_id"
    private val proColorRes = intArrayOf(R.color.pro1, R.color.pro2, R.color.pro3, R.color.pro4, R.color.pro5, R.color.pro6 )
    /**
     * Created on the first showProDisconnectDialog call and reused after that.
     */
    private var proDisconnectDialog: OthersDialog? = null

    /**
     * 设备监测
     */
    val deviceStates = HashMap<String, java.util.ArrayList<Int?>>()
    /**
     * Entry point for each device update from DeviceConnectionManager. It is also called directly
     * after record and alarm-level changes so that listeners redraw. Order matters here. The
     * probe-disconnect check reads the previous deviceStates entry, so it runs before that entry
     * is overwritten. The alarm checks read the merged record from DeviceBounded, so they run
     * after addOrUpdateDevice.
     */
    private val deviceChangeListener = object : DeviceChangeListener {
        override fun deviceChange(changedDevice: DeviceData) {
            // While scanning is paused, the update is dropped entirely: no state, history, alarm
            // check or listener call.
            if (scanPaused) {
                return
            }
            val oldState = deviceStates[changedDevice.deviceId]
            // The first update for a device has no previous states, so it only records them and
            // can schedule no disconnect notice.
            if (oldState != null) {
                if (changedDevice.isEnabled) {
                    for (i in 0 until changedDevice.probeStates.size) {
                        val newValue = changedDevice.probeStates.get(i)
                        // probeStates holds one value per probe. A value of 0 means
                        // disconnected. A null or non-zero value cancels any pending
                        // probe-disconnect notice and closes the dialog.
                        if (newValue == null || newValue != 0) {
                            handler.removeMessages(2)
                            dismissProDisconnectDialog()
                        }else {
                            val oldValue = oldState[i]
                            // Only a 1 to 0 transition schedules message what=2, which shows the
                            // probe-disconnect dialog after 10 seconds unless a non-zero value
                            // removes it first.
                            if (oldValue != null && oldValue == 1) {
                                handler.removeMessages(2)
                                // Removing first keeps at most one notice pending; a new 1 to 0
                                // transition restarts the 10-second wait.
                                handler.sendEmptyMessageDelayed(2, 10000)
                            }
                        }
                    }
                }else {
                    // A disabled device cancels any pending notice and closes the dialog.
                    handler.removeMessages(2)
                    dismissProDisconnectDialog()
                }
            }

            // Stored after the comparison, so the next update is compared with this one.
            deviceStates[changedDevice.deviceId] = changedDevice.probeStates

            // The bound record and the history are updated for disabled devices too; only the
            // checks below require isEnabled.
            DeviceBounded.addOrUpdateDevice(changedDevice)
            TempHistoryUtil.updateHistoryData(changedDevice)
            // Re-read after addOrUpdateDevice, so the checks use the record held by DeviceBounded
            // rather than the incoming object.
            val device = DeviceBounded.getDeviceById(changedDevice.deviceId)
            if (device != null) {
                if (changedDevice.isEnabled) {
                    checkTempAlarm(device)
                    checkLowBattery(device)
                }
            }
            // true when the changed device is the one DeviceBounded reports as current, and false
            // when there is no current device.
            val isCurrent = DeviceBounded.getCurrentDevice()?.run {
                changedDevice.deviceId == this.deviceId
            } ?: false

            // Every tab receives deviceChange; curDeviceChange is sent as well, but only for the
            // current device.
            for (listener in deviceChangeListeners) {
                listener.value.deviceChange(changedDevice)
                if (isCurrent) {
                    listener.value.curDeviceChange(changedDevice)
                }
            }
        }
        // Left empty: this listener is the source of curDeviceChange calls, not a receiver of
        // them.
        override fun curDeviceChange(changedDevice: DeviceData) {}
    }
    /**
     * Owns BLE scanning and connections and reports updates through deviceChangeListener, which
     * Kotlin has already initialized because it is declared earlier.
     */
    val alarmController =
        DeviceConnectionManager(
            application,
            deviceChangeListener
        )
    /**
     * A device notification or handler error from MeasurementParser or BleResponseHandler
     * dismisses the current target or pre-alarm, which also sets its suppression slot. The codes
     * themselves are not inspected.
     */
    private val deviceDataListener = object :DeviceDataListener {
        override fun onNotification(deviceData: DeviceData, notificationCode: Int) {
            curAlarm?.run {
                dismissAlarm(this)
            }
        }
        override fun onHandlerError(deviceData: DeviceData, handlerErrCode: Int) {
            curAlarm?.run {
                dismissAlarm(this)
            }
        }
    }

    /**
     * Runs during construction, after the properties above it, and registers the same listener
     * with both parsers.
     */
    init {
        MeasurementParser.setListener (deviceDataListener)
        BleResponseHandler.setListener (deviceDataListener)
    }

    private val addDeviceNoticeDialog = AddDeviceNoticeDialog()
    /**
     * Used by scanDeviceDialog when the user picks a pending device.
     */
    private val scanDeviceListener = object : OnDeviceListener {
        override fun onDeviceSelected(clickDevice: DeviceData) {
            try {
                // The device is added through DeviceBounded and tab listeners are called directly,
                // bypassing deviceChangeListener, so no alarm or history check runs here. An
                // exception becomes a toast and leaves the dialog open.
                DeviceBounded.addOrUpdateDevice(clickDevice)
                for (listener in deviceChangeListeners) {
                    listener.value.deviceChange(clickDevice)
                }
                scanDeviceDialog.dismiss()
                DeviceBounded.clearPendingDevices()
            }catch (e:Exception) {
                Toast.makeText(appContext, e.message, Toast.LENGTH_LONG).show()
            }
        }

        override fun onClose() {
            scanDeviceDialog.dismiss()
        }
    }
    /**
     * Starts with DeviceBounded's pending list; onScanResult later hands it copies of that list.
     */
    val scanDeviceDialog: ScanDeviceDialog = ScanDeviceDialog(DeviceBounded.getPendingDevices(), scanDeviceListener)

    /**
     * 未连接设备ID
     */
    var disconnectedDeviceId = ""
    /**
     *    //未连接更新
     */
    val disconnectListener: ConnectionCallback = object : ConnectionCallback {
        // A connection of any device cancels the pending disconnect check (what=1). Only the
        // reconnection of the device held in disconnectedDeviceId closes the disconnect dialog,
        // stops the tone and empties the id; an empty id means no disconnect is being reported.
        override fun onConnected(deviceId: String) {
            handler.removeMessages(1)
            if (disconnectedDeviceId.isNotEmpty() && deviceId == disconnectedDeviceId) {
                dismissOthersDialog()
                SettingDataUtil.stopNoting()
                disconnectedDeviceId = ""
            }
        }
        override fun onDisconnected(deviceId: String, reason: Int) {
            AppLogger.debug("onDeviceDisconnect", "deviceId:$deviceId  reason:$reason")
            // Debounce: each disconnect replaces any pending what=1 message, and the warning fires
            // only if no onConnected arrives within 10 seconds. Only one device id can be pending,
            // so a second disconnect inside the window replaces the first one's check.
            handler.removeMessages(1)
            var message = Message()
            message.obj = deviceId
            message.what = 1
            handler.sendMessageDelayed(message, 10000)
        }
    }

    /**
     * Runs on the constructing thread's looper. what=1 carries a device id in obj and raises the
     * disconnect warning; what=2 shows the probe-disconnect dialog. Both are posted with a
     * 10-second delay and removed by reconnection or by probe updates.
     */
    val handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what) {
                1 -> {
                    // obj holds the device id that onDisconnected stored in it.
                    val deviceId = msg.obj.toString()
                    val setting = SettingDataUtil.getSetting()
                    // The disconnect warning is raised only when the isKeepScreenOn setting is on;
                    // otherwise the message has no effect.
                    if (setting.isKeepScreenOn) {
                        // Current temperature alarms are dismissed first, so their dialogs close
                        // and their suppression slots are set before the disconnect tone starts.
                        curAlarm?.run {
                            dismissAlarm(this)
                        }
                        curOverTempAlarm?.run {
                            dismissAlarm(this)
                        }
                        // Only the first disconnect shows the warning and starts the tone; while
                        // one is already reported, a later one only replaces the stored id.
                        if (disconnectedDeviceId.isEmpty() || disconnectedDeviceId == "") {
                            disconnectedDeviceId = deviceId
                            if (inBackground) {
                                val title = appContext.getString(R.string.disconnection)
                                val content = appContext.getString(R.string.disconnection_tips)
                                createNotification(appContext, title, content, lowBatteryChannelId)
                            } else {
                                //断网提醒，显示没网的提示信息
                                //显示弹框
                                showOthersDialog(
                                    appContext.getString(R.string.disconnection),
                                    appContext.getString(R.string.disconnection_tips), true, object :
                                        ConfirmDialogListener {
                                        // Confirming empties the stored id, so the next disconnect
                                        // can warn again, and stops the tone.
                                        override fun allowOnClick() {
                                            disconnectedDeviceId = ""
                                            dismissOthersDialog()
                                            SettingDataUtil.stopNoting()
                                        }

                                        override fun refuseOnClick() {
                                        }

                                    }
                                )
                            }

                            //播放报警铃声
                            SettingDataUtil.startNoting(
                                appContext,
                                SettingDataUtil.getSetting().settingValue,
                                true,
                                true
                            )
                        } else {
                            // After this replacement, an onConnected for the newer device is what
                            // closes the warning.
                            disconnectedDeviceId = deviceId
                        }
                    }
                }
                2 -> {
                    showProDisconnectDialog()
                }
            }
        }
    }

    /**
     * Synchronized on the ViewModel, so concurrent scan callbacks add devices one at a time. Input
     * is ignored while scanPaused is true. A result that DeviceBounded turns into a device is
     * connected when checkAndAddDevice reports it as added; otherwise the scan dialog is refreshed
     * with the pending list.
     */
    @Synchronized
    fun onScanResult(result: ScanResult) {
        if (scanPaused) {
            return
        }
        val device = DeviceBounded.createDeviceFromScan(result, result.rssi)

        if (device != null) {
            val isAdded = DeviceBounded.checkAndAddDevice(device)
            AppLogger.debug("scanListAdd", "d:$device  has:$isAdded")
            if (isAdded) {
                alarmController.connectDevice(device)
            } else {
                // clone() gives the dialog its own shallow copy of the list, so later changes to
                // the pending list do not alter the list the dialog holds.
                scanDeviceDialog.updateDevices(DeviceBounded.getPendingDevices().clone() as ArrayList<DeviceData>)
            }
        }
    }

    /**
     * Scanning is stopped when the ViewModel is destroyed.
     */
    override fun onCleared() {
        alarmController.stopScanning ()
        super.onCleared()
    }

    /**
     * Called when a reading is back inside its target range. It zeroes the type-1 suppression slot
     * and, when curAlarm is the type-1 alarm for this slot, dismisses it. Slot indexes are reading
     * indexes: even for probes, odd for ambient sensors.
     */
    private fun clearProAlarm (deviceId:String, proIndex:Int) {
        if (tempAlarmCounts.containsKey(deviceId)) {
            tempAlarmCounts[deviceId]!![proIndex] = 0
        }
        if (curAlarm != null && curAlarm!!.device == deviceId && curAlarm!!.probe == proIndex &&
            curAlarm!!.alarmType == 1) {
            dismissAlarm(curAlarm!!)
            curAlarm = null
        }
    }

    /**
     * Called when a reading is below the over-temperature limit; curOverTempAlarm is set to null
     * by stopAlarmTone inside dismissAlarm.
     */
    private fun clearOverTempAlarm (deviceId:String, proIndex:Int) {
        if (overTempAlarmCounts.containsKey(deviceId)) {
            overTempAlarmCounts[deviceId]!![proIndex] = 0
        }
        if (curOverTempAlarm != null && curOverTempAlarm!!.device == deviceId && curOverTempAlarm!!.probe == proIndex &&
            curOverTempAlarm!!.alarmType == 4) {
            dismissAlarm(curOverTempAlarm!!)
        }
    }

    /**
     * Same steps as clearProAlarm, applied to pre-alarms (type 2).
     */
    private fun clearPreTempAlarm (deviceId:String, proIndex:Int) {
        if (preTempAlarmCounts.containsKey(deviceId)) {
            preTempAlarmCounts[deviceId]!![proIndex] = 0
        }
        if (curAlarm != null && curAlarm!!.device == deviceId && curAlarm!!.probe == proIndex &&
            curAlarm!!.alarmType == 2) {
            dismissAlarm(curAlarm!!)
            curAlarm = null
        }
    }

    /**
     * These six handlers pass an AlertDialog button press to the matching ConfirmDialogListener
     * method; the dialog and which arguments are not used.
     */
    private fun onLocationAllow(listener: ConfirmDialogListener, dialog:DialogInterface, which:Int) {
        listener.allowOnClick()
    }

    private fun onLocationRefuse(listener: ConfirmDialogListener, dialog:DialogInterface, which:Int) {
        listener.refuseOnClick()
    }

    private fun onOpenLocationAllow(listener: ConfirmDialogListener, dialog:DialogInterface, which:Int) {
        listener.allowOnClick()
    }

    private fun onOpenLocationRefuse(listener: ConfirmDialogListener, dialog:DialogInterface, which:Int) {
        listener.refuseOnClick()
    }

    private fun onNotificationAllow(listener: ConfirmDialogListener, dialog:DialogInterface, which:Int) {
        listener.allowOnClick()
    }

    private fun onNotificationRefuse(listener: ConfirmDialogListener, dialog:DialogInterface, which:Int) {
        listener.refuseOnClick()
    }

    /**
     * Raises a target alarm (type 1) or a pre-alarm (type 2); other types do nothing here. An
     * alarm equal to curAlarm is ignored, and so is a slot whose suppression count is above 0.
     * Type 1 is raised only when the probe has beep or vibration enabled. Type 2 ignores those
     * flags and first tells the controller to stop the current alarm.
     */
    private fun showTempAlarmDialog(alarmData: AlarmData) {
        AppLogger.info("showTp96xAlarmDialog", "alarm:$alarmData --------------  curAlarm:$curAlarm")
        if (curAlarm != null && alarmData == curAlarm) {
            AppLogger.info("showTp96xAlarmDialog", "alarm==curAlarm")
            return
        }

        if (alarmData.alarmType == 1) {
            if (tempAlarmCounts.containsKey(alarmData.device) &&
                tempAlarmCounts[alarmData.device]!![alarmData.probe] > 0) {
                return
            }
            // For a device unknown to DeviceBounded, no type-1 alarm is raised and curAlarm stays
            // as it was.
            DeviceBounded.getDeviceById(alarmData.device)?.run {
                if ((this.alarmFlags[alarmData.probe] == 1 ||
                        this.vibrationFlags[alarmData.probe] == 1)) {

                    // A probe alarm dismisses an ambient curAlarm, and an ambient alarm dismisses
                    // a probe one; an alarm of the same kind is simply overwritten.
                    if ((alarmData.probe % 2) == 0) { //探头
                        if (curAlarm != null && curAlarm!!.probe % 2 != 0) {
                            dismissAlarm(curAlarm!!)
                        }
                        curAlarm = alarmData
                        var name: String
                        // With no user-given name, a default is chosen: single-probe devices get
                        // app_name, or app_name_970 when deviceName is TP970R; multi-probe devices
                        // get app_name3.
                        if (this.name
                                .isEmpty()
                        ) {
                            if (this.probeCount <= 1) {
                                if (this.deviceName != "TP970R") name =
                                    appContext.getString(R.string.app_name) else name =
                                    appContext.getString(R.string.app_name_970)
                            } else {
                                name = appContext.getString(R.string.app_name3)
                            }
                        } else {
                            name = this.name
                        }
                        val spannableName = OtherUtils.formatName(name)
                        // Name and alarm are set before the show-or-notify decision, so a later
                        // restoreAlarmDialogs shows this alarm's name.
                        proDialog?.setDeviceName(spannableName)
                        proDialog?.setAlarm(alarmData)
                        // In the foreground the dialog is shown if it is not already open. In the
                        // background a notification is posted instead, and curAlarm stays set for
                        // restoreAlarmDialogs.
                        if (!inBackground) {
                            proDialog?.run {
                                if (!this.isShowing()) {
                                    this.show(this@MainModel.fragmentManager, "ProDialog")
                                }
                            }
                        }else {
                            val title = appContext.getString(R.string.app_name)
                            val content = appContext.getString(R.string.over_temp_tips0)
                            createNotification(appContext, title, content, tempChannelId)
                        }
                    } else { //环境
                        if (curAlarm != null && curAlarm!!.probe % 2 == 0) {
                            dismissAlarm(curAlarm!!)
                        }
                        curAlarm = alarmData
                        ambientDialog?.setTempText(
                            TempConverter.formatTemp(
                                alarmData.curTemp,
                                SettingDataUtil.getSetting().isCelsius
                            )
                        )
                        if (!inBackground) {
                            ambientDialog?.run {
                                if (!this.isShowing()) {
                                    this.show(this@MainModel.fragmentManager, "AmbientDialog")
                                }
                            }
                        } else {
                            val title = appContext.getString(R.string.app_name)
                            val content = appContext.getString(R.string.over_ambient_temp_tips0)
                            createNotification(appContext, title, content, tempChannelId)
                        }
                    }
                    // The tone starts in both foreground and background, with beep and vibration
                    // taken from the probe's flags.
                    playAlarmTone(alarmData)
                }
            }

        }
        if (alarmData.alarmType == 2) {
            if (preTempAlarmCounts.containsKey(alarmData.device) &&
                preTempAlarmCounts[alarmData.device]!![alarmData.probe] > 0) {
                return
            }

            // A new pre-alarm replaces whatever curAlarm holds: the device is told to stop that
            // alarm, and it is dismissed locally, which also sets its suppression slot.
            curAlarm?.run {
                alarmController.setNoAlarm(this.device, this.probe)
                dismissAlarm(this)
            }
            AppLogger.info("showTp96xAlarmDialog", "alarmData.tempAlarmType==2")
            curAlarm = alarmData
            proDialog?.setPreAlarm(alarmData)
            if (inBackground) {
                val title = appContext.getString(R.string.app_name)
                val content = appContext.getString(R.string.over_pre_temp_tips)
                createNotification(appContext, title, content, tempChannelId)
            } else {
                proDialog?.run {
                    this.show(this@MainModel.fragmentManager, "ProDialog")
                }
            }
            playAlarmTone(alarmData)
        }
    }

    /**
     * Raises the over-temperature warning (type 4) that checkTempAlarm builds when a probe reading
     * reaches 100 or an ambient reading reaches 300, in the units of deviceTemps. A repeat of
     * curOverTempAlarm or a suppressed slot is ignored. No tone starts here, and the notification
     * text depends on whether the index is odd (ambient).
     */
    private fun showOverTempAlarm(alarmData: AlarmData) {
        if (curOverTempAlarm != null && alarmData == curOverTempAlarm) {
            return
        }
        if (alarmData.alarmType == 4) {
            if (overTempAlarmCounts.containsKey(alarmData.device) &&
                overTempAlarmCounts[alarmData.device]!![alarmData.probe] > 0) {
                return
            }

            curOverTempAlarm = alarmData
            overTempDialog?.setAmbient(alarmData.probe % 2 == 1)
            // curOverTempAlarm is recorded before this gate, so it holds the alarm even when
            // nothing is shown.
            if (alarmPriority <= 3) {
                if (inBackground) {
                    if (alarmData.probe % 2 == 1) {
                        val title = appContext.getString(R.string.app_name)
                        val content = appContext.getString(R.string.over_ambient_temp_tips1)
                        createNotification(appContext, title, content, tempChannelId)
                    } else {
                        val title = appContext.getString(R.string.app_name)
                        val content = appContext.getString(R.string.over_temp_tips1)
                        createNotification(appContext, title, content, tempChannelId)
                    }
                }else {
                    overTempDialog?.run {
                        this.show(this@MainModel.fragmentManager, "OverTempDialog")
                    }
                }
            }
        }
    }

    private fun setRecordState(deviceId:String, proIndex:Int, append:Boolean) {
        recordDeviceId = deviceId
        recordTempIndex = proIndex
        recordAppend = append
    }

    /**
     * Closes the shared OthersDialog only in the foreground; in the background it is left as it
     * is.
     */
    fun dismissOthersDialog() {
        if (othersDialog?.isShowing() == true && !inBackground) {
            othersDialog?.dismiss()
        }
    }

    /**
     * Picks a tone by alarm type. toneIndex maps reading indexes to settingValues: 0 and 1 map to
     * themselves, 2 and above to index/2, so 2 and 3 both use entry 1. Type 0 uses the general
     * settingValue and, with isKeepScreenOn, records the device as disconnected. Types 1 and 2
     * follow the probe's beep and vibration flags; type 3 forces both on. Other types, or an
     * unknown device, play nothing.
     */
    private fun playAlarmTone(alarmData: AlarmData) {
        val device = DeviceBounded.getDeviceById(alarmData.device)
        if (device != null) {
            val toneIndex = if (alarmData.probe < 2) {
                alarmData.probe
            }else {
                alarmData.probe / 2
            }
            when(alarmData.alarmType) {
                0 -> {
                    val setting = SettingDataUtil.getSetting()
                    if (setting.isKeepScreenOn) {
                        disconnectedDeviceId = alarmData.device
                        SettingDataUtil.startNoting(appContext, SettingDataUtil.getSetting().settingValue, true, true)
                    }
                }
                1, 2-> {
                    var vibrate = device.vibrationFlags[alarmData.probe] == 1
                    var beep = device.alarmFlags[alarmData.probe] == 1
                    SettingDataUtil.startNoting(appContext,
                        SettingDataUtil.getSetting().settingValues[toneIndex],
                        beep, vibrate)
                }
                3 -> {
                    SettingDataUtil.startNoting(appContext,
                        SettingDataUtil.getSetting().settingValues[toneIndex],
                        true, true)
                }
            }
        }
    }

    /**
     * Only marks an alarm in the temperature history; no alarm state in this class changes.
     */
    fun clearTempHistory(deviceId: String, index: Int) {
        TempHistoryUtil.markAlarm(deviceId, index)
    }

    /**
     * Closes the dialog for the alarm's type and sets its suppression slot to suppressTicks so
     * later checks skip that slot. It ends with stopAlarmTone, which clears curAlarm or
     * curOverTempAlarm. In the background the dialog stays open, but suppression and the tone stop
     * still happen. A device missing from DeviceBounded gets no new suppression array.
     */
    private fun dismissAlarm(alarmData: AlarmData) {
        AppLogger.info("dialogDismiss", "alarmData:$alarmData")
        if (alarmData.alarmType == 1) {
            proDialog?.run {
                if (this.isShowing() && !inBackground) {
                    this.dismiss()
                }
            }
            ambientDialog?.run {
                if (this.isShowing() && !inBackground) {
                    this.dismiss()
                }
            }
            // The suppression array is created the first time a device's alarm is dismissed. Its
            // size depends on the alarm type. Type 1 gets probeCount*2 slots when deviceType is 3,
            // and probeCount slots otherwise. Type 2 always gets 4 slots. Type 4 gets 4 slots when
            // deviceType is 3, and probeCount slots otherwise. The probe index must fit inside the
            // size used. For example, a type-1 alarm on a device with probeCount 2 and deviceType 1
            // has only slots 0 and 1.
            if (tempAlarmCounts.containsKey(alarmData.device)) {
                tempAlarmCounts[alarmData.device]!![alarmData.probe] = suppressTicks
            } else {
                DeviceBounded.getDeviceById(alarmData.device)?. let {
                    if (it.deviceType == 3) {
                        tempAlarmCounts[alarmData.device] = IntArray(it.probeCount * 2)
                        tempAlarmCounts[alarmData.device]!![alarmData.probe] = suppressTicks
                    } else {
                        tempAlarmCounts[alarmData.device] = IntArray(it.probeCount)
                        tempAlarmCounts[alarmData.device]!![alarmData.probe] = suppressTicks
                    }
                }
            }
        } else if (alarmData.alarmType == 2) {
            proDialog?.run {
                if (this.isShowing() && !inBackground) {
                    this.dismiss()
                }
            }
            if (preTempAlarmCounts.containsKey(alarmData.device)) {
                preTempAlarmCounts[alarmData.device]!![alarmData.probe] = suppressTicks
            } else {
                DeviceBounded.getDeviceById(alarmData.device)?. let {
                    preTempAlarmCounts[alarmData.device] = IntArray(4)
                    preTempAlarmCounts[alarmData.device]!![alarmData.probe] = suppressTicks
                }
            }
        }else if (alarmData.alarmType == 4) {
            overTempDialog?.run {
                if (this.isShowing() && !inBackground) {
                    this.dismiss()
                }
            }
            if (overTempAlarmCounts.containsKey(alarmData.device)) {
                overTempAlarmCounts[alarmData.device]!![alarmData.probe] = suppressTicks
            } else {
                DeviceBounded.getDeviceById(alarmData.device)?. let {
                    if (it.deviceType == 3) {
                        overTempAlarmCounts[alarmData.device] = IntArray(4)
                        overTempAlarmCounts[alarmData.device]!![alarmData.probe] = suppressTicks
                    } else {
                        overTempAlarmCounts[alarmData.device] = IntArray(it.probeCount)
                        overTempAlarmCounts[alarmData.device]!![alarmData.probe] = suppressTicks
                    }
                }
            }
        }

        stopAlarmTone(alarmData)
    }

    /**
     * After a language change, reloads the setting lists and ringtones and renames preset meats on
     * each bound device. Only probe slots (even indexes) with a meatIndex of 1 to 9 change; other
     * slots keep their current name. Example: a meatIndex of 3 at slot 2 sets meatNames[2] to the
     * reloaded meatNames[3].
     */
    fun refreshLanguage() {
        SettingDataUtil.resetSettingLists(appContext)
        SettingDataUtil.reloadRingtones(appContext)
        AppLogger.info("main", "refreshLanguage:${appContext.getString(R.string.meat1)}")
        for (device in DeviceBounded.getDevicesBounded()) {
            for (i in 0 until device.probeCount) {
                val index = device.meatIndex.get(i*2)
                if ((index) in 1..9) {
                    device.meatNames.set(i*2, SettingDataUtil.getSetting().meatNames[index])
                }
            }
        }
    }

    /**
     * Handles a record request for a probe and does nothing in the background. Status 0 from
     * TempHistoryUtil opens RecordTipDialog in append mode, whose confirm starts a cooking record.
     * Any other status marks a warning and pushes the device through deviceChangeListener, so
     * listeners redraw and the alarm checks run again.
     */
    fun onRecordTempRequest(deviceId: String, proIndex: Int) {
        if (inBackground) {
            return
        }
        val itemStatus: Int = TempHistoryUtil.getItemStatus(deviceId, proIndex)
        if (itemStatus == 0) {
            setRecordState(deviceId, proIndex, true)
            recordTipDialog?.setRecording(false)
            recordTipDialog?.run {
                this.show(this@MainModel.fragmentManager, "RecordDialog")
            }
        } else {
            TempHistoryUtil.markWarning(deviceId, proIndex)
            DeviceBounded.getDeviceById(deviceId)?.let {
                deviceChangeListener.deviceChange(it)
            }
        }
    }

    /**
     * Opens RecordTipDialog in replace mode; confirming marks the slot's history normal instead of
     * starting a new record.
     */
    fun showRecordReplaceDialog (deviceId: String, proIndex: Int) {
        setRecordState(deviceId, proIndex, false)
        recordTipDialog?.setRecording(true)
        recordTipDialog?.let {
            it.show(this@MainModel.fragmentManager, "RecordDialog")
        }
    }

    /**
     * Registering under an existing tab replaces that tab's listener; removeDeviceChangeListener
     * drops it again.
     */
    fun addDeviceChangeListener(tab: String, listener: DeviceChangeListener) {
        deviceChangeListeners[tab] = listener
    }

    fun removeDeviceChangeListener(tab: String) {
        deviceChangeListeners.remove(tab)
    }

    fun addPhotoChangeListener(tab:String, listener: PhotoChangeListener) {
        photoChangeListeners[tab] = listener
    }

    fun removePhotoChangeListener(tab: String) {
        photoChangeListeners.remove(tab)
    }

    fun addBoundDevicesListener(tab: String, listener:BoundDevicesListener) {
        boundDevicesListeners[tab] = listener
    }

    fun removeBoundDevicesListener(tab:String) {
        boundDevicesListeners.remove(tab)
    }

    /**
     * Replaces the single listener used by tickCounters; null stops the bound list from being
     * reported.
     */
    fun setBoundDevicesListener(listener: BoundDevicesListener?) {
        boundDevicesListener = listener
    }

    /**
     * Passes the bitmap, which may be null, to each photo listener in registration order.
     */
    fun notifyPhotoChange(bmp: Bitmap?) {
        for (listener in photoChangeListeners) {
            listener.value.photoChange(bmp)
        }
    }

    /**
     * Warns once per slot when a battery level is 20 or less, and does nothing while a target or
     * pre-alarm is current. The first call that reaches the map for a device only creates its
     * counter array, so warnings begin on the following update.
     */
    fun checkLowBattery(device: DeviceData) {
        if (curAlarm != null) {
            return
        }
        if (lowBatteryCounts.containsKey(device.deviceId)) {
            // Example: a box battery of 15 with slot 0 at 0 sets the slot to 9999 and shows the
            // box version of the dialog; the box can warn again only after 9999 tickCounters
            // calls.
            if (lowBatteryCounts[device.deviceId]!![0] == 0 && device.battery <= 20) {
                lowBatteryCounts[device.deviceId]!![0] = suppressTicks
                lowBatteryDialog?.setBoxVersion(true)
                if (inBackground) {
                    val title = appContext.getString(R.string.app_name)
                    val content = appContext.getString(R.string.low_battery_box)
                    createNotification(appContext, title, content, lowBatteryChannelId)
                } else {
                    lowBatteryDialog?.run {
                        if (!this.isShowing()) {
                            this.show(this@MainModel.fragmentManager, "LowBatteryDialog")
                        }
                    }
                }
            }
            // Probe i uses slot i+1 and proBattery[i]. If the dialog is already open, it is
            // switched to the probe version but not shown again.
            for (i in 0 until device.probeCount) {
                if (lowBatteryCounts[device.deviceId]!![i+1] == 0 &&
                    device.proBattery[i] <= 20) {
                    lowBatteryCounts[device.deviceId]!![i + 1] = suppressTicks
                    lowBatteryDialog?.setBoxVersion(false)
                    if (inBackground) {
                        val title = appContext.getString(R.string.app_name)
                        val content = appContext.getString(R.string.low_battery_pro)
                        createNotification(appContext, title, content, lowBatteryChannelId)
                    } else {
                        lowBatteryDialog?.run {
                            if (!this.isShowing()) {
                                this.show(this@MainModel.fragmentManager, "LowBatteryDialog")
                            }
                        }
                    }
                }
            }
        } else {
            // Slot 0 is the box and slots 1 to probeCount are the probes, in that order. A level of
            // 20 or less warns once per slot, until tickCounters counts the slot back down to
            // zero.
            lowBatteryCounts[device.deviceId] = IntArray(device.probeCount+1)
        }
    }

    /**
     * Clears the field that matches the alarm's type. The tone stops only when neither a target or
     * pre-alarm nor an over-temperature alarm remains. Types 0 and 3 clear nothing, so for them
     * the tone stops only if both fields are already null.
     */
    fun stopAlarmTone(alarmData: AlarmData) {
        AppLogger.info("----", "------------stopNoting------------")
        if (alarmData.alarmType == 1 || alarmData.alarmType == 2) {
            curAlarm = null
        }
        if (alarmData.alarmType == 4) {
            curOverTempAlarm = null
        }
        if (curAlarm == null && curOverTempAlarm == null) {
            SettingDataUtil.stopNoting()
        }
    }

    /**
     * Read by onScanResult and deviceChangeListener; while it is true, both drop their input.
     */
    var scanPaused = false
    /**
     * @param activity 请求通知权限
     */
    fun checkNotificationPermission(activity: Activity) {
        // Prompts only when notifications are off and no prompt has been shown yet. Allow opens
        // the app's notification settings. On API 26 and above the package goes in
        // EXTRA_APP_PACKAGE; on 21 to 25 the app_package and app_uid extras are used; below 21 no
        // extra is added.
        if (!notificationManager!!.areNotificationsEnabled() && !notificationPrompt) {
            notificationPrompt = true
            showNotificationPermissionDialog(activity, object :ConfirmDialogListener {
                override fun allowOnClick() {
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        intent.putExtra("app_package", activity.packageName)
                        intent.putExtra("app_uid", activity.applicationInfo.uid)
                    }
                    activity.startActivity(intent)

                }

                override fun refuseOnClick() {

                }
            })
        }
    }

    /**
     * Creates the dialog on first use. On later calls in the foreground it closes the instance
     * before showing it again; in the background nothing is shown.
     */
    fun showDevicesOverDialog() {
        devicesOverDialog?.run {
            if (!inBackground) {
                this.dismiss()
            }
        } ?: run {
            devicesOverDialog = DevicesOverDialog()
        }
        devicesOverDialog?.run {
            if (!inBackground) {
                devicesOverDialog?.run {
                    this.show(this@MainModel.fragmentManager, "DevicesOverDialog")
                }
            }
        }
    }

    /**
     * Re-shows dialogs for alarms still pending, for example ones raised while inBackground was
     * true. Target alarms go to the ambient or probe dialog by index parity, and pre-alarms to the
     * probe dialog. The over-temperature dialog is shown for a pending curOverTempAlarm, and the
     * disconnect dialog when a device id is recorded. Finally, all of this app's notifications are
     * cancelled.
     */
    fun restoreAlarmDialogs() {
        curAlarm?.let { alarm ->
            when (alarm.alarmType) {
                1 -> {
                    if (alarm.probe % 2 != 0) {
                        ambientDialog?.setTempText(
                            TempConverter.formatTemp(
                                alarm.curTemp,
                                SettingDataUtil.getSetting().isCelsius
                            )
                        )
                        ambientDialog?.run {
                            this.show(this@MainModel.fragmentManager, "AmbientDialog")
                        }
                    } else {
                        proDialog?.setAlarm(alarm)
                        proDialog?.run {
                            this.show(this@MainModel.fragmentManager, "ProDialog")
                        }
                    }
                }
                2 -> {
                    proDialog?.setPreAlarm(alarm)
                    proDialog?.run {
                        this.show(this@MainModel.fragmentManager, "ProDialog")
                    }
                }
            }
        }
        curOverTempAlarm?.let { alarm ->
            overTempDialog?.setAmbient(alarm.probe % 2 == 1)
            overTempDialog?.run {
                this.show(this@MainModel.fragmentManager, "OverTempDialog")
            }
        }
        if (disconnectedDeviceId.isNotEmpty()) {
            showOthersDialog(
                appContext.getString(R.string.disconnection),
                appContext.getString(R.string.disconnection_tips), true, object :
                    ConfirmDialogListener {
                    override fun allowOnClick() {
                        disconnectedDeviceId = ""
                        dismissOthersDialog()
                        SettingDataUtil.stopNoting()
                    }

                    override fun refuseOnClick() {}
                }
            )
        }
        cancelNotifications()
    }

    /**
     * Clears the pre-alarm at one reading index on every bound device.
     */
    fun clearPreTempAlarmAt(proIndex:Int) {
        for (device in DeviceBounded.getDevicesBounded()) {
            clearPreTempAlarm(device.deviceId, proIndex)
        }
    }

    /**
     * Clears pre-alarms at index 0 for single-probe devices and at 0 and 2 for the others; higher
     * indexes are not cleared here.
     */
    fun clearPreTempAlarms() {
        for (device in DeviceBounded.getDevicesBounded()) {
            if (device.probeCount == 1) {
                clearPreTempAlarm(device.deviceId, 0)
            } else {
                clearPreTempAlarm(device.deviceId, 0)
                clearPreTempAlarm(device.deviceId, 2)
            }
        }
    }

    /**
     * Compares each reading with its setting in meatTempSetting, which is indexed together with
     * deviceTemps, so the two lists need the same length. A setting of the form min_max is a range
     * alarm; a single number is a target with a pre-alarm band below it. Decisions react to
     * crossings, comparing the current reading with the one stored in lastTemps by the previous
     * call, which is written at the end.
     */
    fun checkTempAlarm(device: DeviceData) {
        for ((index, tempStr) in device.meatTempSetting.withIndex()) {
            val temp = device.deviceTemps[index]
            //探头
            if (index % 2 == 0 && temp >= 100) {
                showOverTempAlarm(AlarmData(device.deviceId, index, 4, 1, temp, Date().time, ""))
            } else if (index % 2 == 0 && temp < 100) {
                clearOverTempAlarm(device.deviceId, index)
            }
            //环境
            if (index % 2 == 1 && temp >= 300) {
                showOverTempAlarm(AlarmData(device.deviceId, index, 4, 1, temp, Date().time, ""))
            } else if (index % 2 == 1 && temp <300) {
                clearOverTempAlarm(device.deviceId, index)
            }
            // An empty setting, --, or a reading not above -300 (NaN included) means no usable
            // setting or reading, so only the over-temperature check applies.
            if ((tempStr.isEmpty()) || tempStr == "--" || !(temp > -300)) {
                continue
            }
            val sep = "_"
            // Range format is min_max, minimum first. Example in Celsius: 50_60 with a last
            // reading of 55 and a current one of 61. Since 61 is not below 60 and 55 lies in
            // [50,60), a type-1 alarm is raised for deviceType 3, provided the device already has
            // a lastTemps entry.
            if (tempStr.contains(sep)) {
                val range = tempStr.split(sep)
                if (range.size > 1) {
                    val maxTemp = range[1].toDouble()
                    val minTemp = range[0].toDouble()
                    // Before the device's first check there is no last reading: it counts as none.
                    val lastTemp = lastTemps[device.deviceId]?.get(index) ?: -999.9
                    val last = TempConverter.toDisplayTemp(lastTemp, SettingDataUtil.getSetting().isCelsius)
                    AppLogger.info("checkTempAlarm", "index:$index last:$last  $tempStr ")

                    val max: Int
                    val min: Int
                    val intT: Int
                    // Bounds and reading are converted the same way into whole numbers on the
                    // user's scale before they are compared.
                    if (!SettingDataUtil.getSetting().isCelsius) {
                        max = TempConverter.toFahrenheit(maxTemp)
                        min = TempConverter.toFahrenheit(minTemp)
                        intT = TempConverter.toFahrenheit(temp)
                    }else {
                        max = TempConverter.ceilToInt(maxTemp)
                        min = TempConverter.ceilToInt(minTemp)
                        intT = TempConverter.ceilToInt(temp)
                    }
                    //判断目标温度
                    if (min <= intT && intT < max) {
                        // Coming back into range from outside resends the slot's setting to the
                        // device. The first check for a device has no lastTemps entry, so nothing
                        // is resent then.
                        if (lastTemps.containsKey(device.deviceId) && (last < min || last >= max)) {
                            alarmController.setTemp(index, device)
                        }
                        clearProAlarm(device.deviceId, index)
                    }else if (lastTemps.containsKey(device.deviceId) && (min <= last && last < max)) {
                        if ((intT >= max || intT < min) && device.deviceType == 3) {
                            showTempAlarmDialog(
                                AlarmData(
                                    device.deviceId, index, 1, device.probeCount,
                                    temp, Date().time, device.meatNames[index]
                                )
                            )
                        }
                    }
                }
            }else {
                val min: Int
                val maxTemp = tempStr.toDouble()  //目标温度
                if (!SettingDataUtil.getSetting().isCelsius) {
                    // The pre-alarm floor sits ringtoneIndex*5 (the pre-alarm level) below the target. In Fahrenheit the
                    // subtraction happens before the conversion. In Celsius it happens after. For
                    // example, with a target of 60 and preAlarmLevel 2 in Celsius, min is
                    // ceilToInt(60) - 10, which is 50.
                    min = TempConverter.toFahrenheit(maxTemp - SettingDataUtil.getSetting().ringtoneIndex * 5)
                }else {
                    min = TempConverter.ceilToInt(maxTemp) - SettingDataUtil.getSetting().ringtoneIndex * 5
                }

                // maxInt is the target and minInt is the target minus 10 raw units, both on the
                // display scale. A reading must fall below minInt before a reached target counts
                // as reset. Example in Celsius, with target 60, ringtoneIndex 2 and whole-degree
                // readings: min 50, maxInt 60, minInt 50.
                val maxInt = TempConverter.toDisplayTemp(maxTemp, SettingDataUtil.getSetting().isCelsius)
                val minInt = TempConverter.toDisplayTemp(maxTemp - 10, SettingDataUtil.getSetting().isCelsius)
                //实时温度
                val curInt = TempConverter.toDisplayTemp(temp, SettingDataUtil.getSetting().isCelsius)
                //最后一次温度
                val lastTemp = lastTemps[device.deviceId]?.get(index) ?: -999.9
                val lastInt = TempConverter.toDisplayTemp(lastTemp, SettingDataUtil.getSetting().isCelsius)

                AppLogger.debug("checkTempAlarm", "index:$index preInt:$min  maxInt:$maxInt curInt:$curInt")

                // Rising across the target raises the type-1 alarm (deviceType 3 only) and stores
                // the reading in lastAlarmLevels, which later tells the pre-alarm band that the
                // target was reached. Trace: 52 then 61 with target 60 raises the alarm and stores
                // 61.
                if (curInt >= maxInt && lastInt < maxInt) { //只有最后温度小于目标温度时才会跨过目标温度报警一次
                    if (device.deviceType == 3) {
                        showTempAlarmDialog(AlarmData(device.deviceId, index, 1, device.probeCount,
                            temp, Date().time, device.meatNames[index]))
                        if (lastAlarmLevels.containsKey(device.deviceId)) {
                            lastAlarmLevels[device.deviceId]!![index] = curInt
                        } else {
                            lastAlarmLevels[device.deviceId] = IntArray(4)
                            lastAlarmLevels[device.deviceId]!![index] = curInt
                        }
                    }
                }else if (min <= curInt && curInt < maxInt && (lastInt < min || lastInt >= maxInt)) {
                    if (device.deviceType == 3) {
                        // On first sight the current reading becomes the level; it is below the
                        // target here, so the pre-alarm is raised.
                        if (!lastAlarmLevels.containsKey(device.deviceId)) {
                            lastAlarmLevels[device.deviceId] = IntArray(4)
                            lastAlarmLevels[device.deviceId]!![index] = curInt
                        }
                        if (lastAlarmLevels[device.deviceId]!![index] < maxInt) { //上次温度小于目标温度
                            showTempAlarmDialog(AlarmData(device.deviceId, index, 2, device.probeCount,
                                temp, Date().time, device.meatNames[index]))
                        }else {
                            if (curInt < minInt) {
                                TempHistoryUtil.markNormal(device.deviceId, index/2)
                                lastAlarmLevels[device.deviceId]!![index] = curInt
                                deviceChangeListener.deviceChange(device)
                            }
                            clearProAlarm(device.deviceId, index)
                            alarmController.setTemp(index, device)
                        }
                    }
                }else if (curInt < min) { //没到预报警温度值，且小于最小值
                    // Below the band, both alarms for the slot are cleared. If the target had been
                    // reached, the slot resets once the reading is below minInt: history marked
                    // normal, level set to the reading, setting resent, listeners refreshed. Trace
                    // with ringtoneIndex 1 (min 55, minInt 50) and level 61: a reading of 48
                    // resets. A reading of 52 only resends, and only if the previous reading was
                    // still at or above 55.
                    if (!lastAlarmLevels.containsKey(device.deviceId)) {
                        lastAlarmLevels[device.deviceId] = IntArray(4)
                        lastAlarmLevels[device.deviceId]!![index] = curInt
                    }
                    clearPreTempAlarm(device.deviceId, index)
                    clearProAlarm(device.deviceId, index)
                    if (lastAlarmLevels[device.deviceId]!![index] >= maxInt) { //上次温度大于目标温度
                        if (curInt < minInt) { //低于最小值恢复正常
                            TempHistoryUtil.markNormal(device.deviceId, index/2)
                            lastAlarmLevels[device.deviceId]!![index] = curInt
                            alarmController.setTemp(index, device)
                            deviceChangeListener.deviceChange(device)
                        }else if (lastInt >= min) {
                            alarmController.setTemp(index, device)
                        }
                    }
                }

            }
        }
        // Stores this call's readings for the next call. Slots without a setting get -999.9, so
        // when a setting is added, the next reading is compared as if rising from below.
        val temps = DoubleArray(device.deviceTemps.size)
        for (i in 0 until device.deviceTemps.size) {
            if (device.meatTempSetting[i].isNotEmpty() && device.meatTempSetting[i] != "--") {
                temps[i] = device.deviceTemps[i]
            } else {
                temps[i] = -999.9
            }
        }
        lastTemps[device.deviceId] = temps
    }

    /**
     * Called after a slot's setting changes. It clears the slot's target alarm, sends the setting
     * to the device and sets the stored level to 0, so for a target above 0 a later entry into the
     * pre-alarm band counts as a rise. A newly created level array starts at all zeros, and
     * proIndex must be 0 to 3 to fit it.
     */
    fun syncTempSetting(proIndex: Int, device: DeviceData) {
        AppLogger.debug("synTempSetting", "proIndex:$proIndex  deviceId:${device.deviceId}")
        clearProAlarm(device.deviceId, proIndex)
        alarmController.setTemp(proIndex, device)
        if (lastAlarmLevels.containsKey(device.deviceId)) {
            lastAlarmLevels[device.deviceId]!![proIndex] = 0
        } else {
            lastAlarmLevels[device.deviceId] = IntArray(4)
        }
    }

    /**
     * Builds a new dialog on each call; its buttons call the listener's allow and refuse methods.
     */
    fun showLocationPermissionDialog(activity:Activity, confirmListener: ConfirmDialogListener) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(activity.getString(R.string.location_permission_tip))
        builder.setPositiveButton(activity.getString(R.string.allow)) { dialog, which ->
            onLocationAllow(confirmListener, dialog, which)
        }
        builder.setNegativeButton(activity.getString(R.string.not_allow)) {dialog, which ->
            onLocationRefuse(confirmListener, dialog, which)
        }
        val dialog = builder.create()
        dialog.show()
    }

    fun showOpenLocationDialog(activity: Activity, listener: ConfirmDialogListener) {
        // The builder is created on first use and reused afterwards. While the dialog is showing,
        // a new request is ignored; otherwise a fresh dialog is built with the new listener.
        if (locationDialog == null || locationDialogBuilder == null) {
            locationDialogBuilder = AlertDialog.Builder(activity)
        }else if (locationDialog!!.isShowing) {
            return;
        }
        locationDialogBuilder?.setMessage(activity.getString(R.string.open_location_tips0))
        locationDialogBuilder?.setPositiveButton(activity.getString(R.string.allow)) {dialog, which ->
            onOpenLocationAllow(listener, dialog, which)
        }
        locationDialogBuilder?.setNegativeButton(activity.getString(R.string.not_allow)) {dialog, which ->
            onOpenLocationRefuse(listener, dialog, which)
        }
        locationDialog = locationDialogBuilder?.create()
        locationDialog?.show()
    }

    fun showNotificationPermissionDialog(activity: Activity, confirmListener: ConfirmDialogListener) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(activity.getString(R.string.notification_tips))
        builder.setPositiveButton(activity.getString(R.string.allow)) { dialog, which ->
            onNotificationAllow(confirmListener, dialog, which)
        }
        builder.setNegativeButton(activity.getString(R.string.not_allow)) {dialog, which ->
            onNotificationRefuse(confirmListener, dialog, which)
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * One OthersDialog instance is shared by every caller, including the disconnect warning. In
     * the foreground a showing instance is closed and then shown again with the new content; in
     * the background only the content changes.
     */
    fun showOthersDialog(
        title: String,
        content: String,
        hideButtons: Boolean,
        listener: ConfirmDialogListener?
    ) {
        othersDialog?.run {
            if (!inBackground) {
                this.dismiss()
            }
        } ?:run {
            othersDialog = OthersDialog()
        }
        othersDialog?.setContent(title, content, hideButtons, listener)
        if (!inBackground) {
            othersDialog?.run {
                this.show(this@MainModel.fragmentManager, "OthersDialog")
            }
        }
    }

    /**
     * Created on the first call with fixed text and buttons that do nothing; later calls close it
     * and show it again. Its tag, OthersDialog, is the same one showOthersDialog uses.
     */
    fun showProDisconnectDialog() {
        proDisconnectDialog?.run {
            if (!inBackground) {
                proDisconnectDialog!!.dismiss()
            }
        } ?: run {
            proDisconnectDialog = OthersDialog()
            val content = appContext.getString(R.string.pro_disconnect_tips)
            proDisconnectDialog!!.setContent("", content, true, object : ConfirmDialogListener {
                override fun allowOnClick() {}

                override fun refuseOnClick() {}
            })
        }
        if (!inBackground) {
            proDisconnectDialog?.run {
                this.show(this@MainModel.fragmentManager, "OthersDialog")
            }
        }
    }

    /**
     * Does nothing when the dialog was never created or when the app is in the background.
     */
    fun dismissProDisconnectDialog() {
        if (!inBackground) {
            proDisconnectDialog?.dismiss()
        }
    }

    /**
     * Optional outside observer, called after inBackground has been updated.
     */
    var foregroundListener:AppForegroundListener? = null
    private val foregroundMonitor = ForegroundMonitor()

    /**
     * Runs during construction after the properties above it and registers with the Application,
     * so foreground and background changes keep inBackground current.
     */
    init {
        foregroundMonitor.register(application, object : AppForegroundListener{
            override fun onForeground() {
                inBackground = false
                foregroundListener?.run {
                    this.onForeground()
                }
            }

            override fun onBackground() {
                inBackground = true
                foregroundListener?.run {
                    this.onBackground()
                }
            }
        })
    }

    /**
     * Must run before any alarm, dialog or notification path. It sets the context and
     * FragmentManager, creates the dialog instances and notification channels, and wires each
     * dialog's confirm button. A later call replaces the dialogs with new instances.
     */
    fun init(fm: FragmentManager, context: Context) {
        appContext = context
        fragmentManager = fm
        proDialog = Tp96xProDialog()
        ambientDialog = Tp96xAmbientDialog()
        overTempDialog = Tp96xOverTempDialog()
        lowBatteryDialog = LowBatteryDialog()
        notificationManager = NotificationManagerCompat.from(appContext)
        recordTipDialog = RecordTipDialog()
        // The record dialog's confirm uses the state saved by setRecordState. Append mode starts a
        // cooking record; otherwise the slot is marked normal. The device is then pushed through
        // deviceChangeListener so listeners refresh.
        recordTipDialog?.setListener(object :ConfirmDialogListener {
            override fun allowOnClick() {
                val device = DeviceBounded.getDeviceById(recordDeviceId)
                if (device != null) {
                    if (recordAppend) {
                        TempHistoryUtil.onCookingStart(device, recordTempIndex)
                    } else {
                        TempHistoryUtil.markNormal(recordDeviceId, recordTempIndex)
                    }
                    deviceChangeListener.deviceChange(device)
                }
            }
            override fun refuseOnClick() {}
        })

        // These channel ids match lowBatteryChannelId and tempChannelId used by
        // createNotification. Temperature alarms get high importance; low-battery and disconnect
        // notices get default importance.
        val lowBatteryChannel = NotificationChannel(lowBatteryChannelId, appContext.getString(R.string.low_battery_channel_id), NotificationManager.IMPORTANCE_DEFAULT)
        //.设置小红点
        lowBatteryChannel.setShowBadge(true)
        //.设置描述
        lowBatteryChannel.description = appContext.getString(R.string.low_battery_channel_description)

        //参数同上，通道id，通道名称，优先级
        val tempChannel = NotificationChannel(tempChannelId, appContext.getString(R.string.temp_channel_id), NotificationManager.IMPORTANCE_HIGH)
        tempChannel.setShowBadge(true)
        tempChannel.description = appContext.getString(R.string.temp_channel_description)

        notificationManager?.createNotificationChannels(listOf(lowBatteryChannel, tempChannel))
        // Confirming a target or pre-alarm tells the device to stop alarming on that probe, then
        // dismisses it locally.
        proDialog?.setConfirmListener(object :ConfirmDialogListener {
            override fun allowOnClick() {
                curAlarm?.run {
                    alarmController.setNoAlarm(this.device, this.probe)
                    dismissAlarm(this)
                }
            }
            override fun refuseOnClick() {

            }
        })

        ambientDialog?.setConfirmListener(object : ConfirmDialogListener {
            override fun allowOnClick() {
                curAlarm?.run {
                    alarmController.setNoAlarm(this.device, this.probe)
                    dismissAlarm(this)
                }
            }

            override fun refuseOnClick() {}
        })

        // The over-temperature confirm only dismisses the alarm locally; no command goes to the
        // device.
        overTempDialog?.setConfirmListener(object : ConfirmDialogListener {
            override fun allowOnClick() {
                curOverTempAlarm?.run {
                    dismissAlarm(this)
                }
            }

            override fun refuseOnClick() {}
        })
    }

    /**
     * Removes every notification this app has posted, not only alarm notifications.
     */
    fun cancelNotifications() {
        notificationManager?.cancelAll()
    }

    /**
     * Posts a notification only while inBackground is true; in the foreground the call only writes
     * a log entry.
     */
    fun createNotification(
        context: Context,
        title: String,
        content: String,
        channelId: String
    ) {

        AppLogger.info("createNotification", "notificationId:${notificationId}" + " isBg:${inBackground}")
        if (inBackground) {
            // Incremented first, so each posted notification gets a new id and none replaces
            // another.
            notificationId++
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("id", notificationId)
            // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
            // PendingIntents from API 31 on.
            val pendingIntent = PendingIntent.getActivity(
                appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)

            // setChannelId below replaces the channel id passed to the Builder, so the
            // notification goes to one of the two channels created in init.
            val notificationBuilder =
                NotificationCompat.Builder(context, "cn.com.telnevia.firehawk")
                    .setSmallIcon(R.mipmap.app_icon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setChannelId(channelId)

            notificationManager?.notify(notificationId, notificationBuilder.build())
        }
    }

    /**
     * Asks the controller to send its stored settings to the devices again.
     */
    fun resetAlarmController() {
        alarmController.resendSettings()
    }

    /**
     * Each call lowers every non-zero over-temperature and low-battery slot by one, stopping at 0.
     * It then updates the cooking estimate of each enabled bound device and passes the bound list
     * to boundDevicesListener. Example: a slot set to 9999 by a dismissal reaches 0, and can warn
     * again, after 9999 calls.
     */
    fun tickCounters() {
        if (!overTempAlarmCounts.isEmpty()) {
            for (device in overTempAlarmCounts) {
                for (i in 0 until device.value.size) {
                    if (device.value[i] > 0) {
                        device.value[i]--
                    }
                }
            }
        }
        if (!lowBatteryCounts.isEmpty()) {
            for (device in lowBatteryCounts) {
                for (i in 0 until device.value.size) {
                    if (device.value[i] > 0) {
                        device.value[i]--
                    }
                }
            }
        }
        // With no bound devices, neither the estimates nor the listener run.
        if (DeviceBounded.getDevicesBounded().size > 0) {
            for (device in DeviceBounded.getDevicesBounded()) {
                if (device.isEnabled) {
                    DeviceStatusUpdater.updateCookingEstimate(device)
                }
            }
            boundDevicesListener?.boundDevicesTimerRun(DeviceBounded.getDevicesBounded())
        }
    }


}
