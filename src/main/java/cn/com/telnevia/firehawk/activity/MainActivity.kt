/*
 * Serves as the app's frame around the navigation host. onCreate gets the shared MainModel, wires
 * its device-change, timer, foreground and photo callbacks, starts Bluetooth and then posts a tick
 * that reposts itself every second on the main thread. Each tick advances the model's counters and
 * reconnects bound devices. timerTick, handed to the model, counts the probe timers down and
 * forwards the tick to the fragments' listeners in timerRunListeners. Fragments call back into the
 * activity to register keyed listeners, recolour the title bar and toggle the device list. The
 * DeviceBounded registry holds the device state they all share.
 */
package cn.com.telnevia.firehawk.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import app.ble.BlePermissions
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.adapter.DeviceViewBinder
import cn.com.telnevia.firehawk.activity.adapter.MyDevicesRecyclerViewAdapter
import cn.com.telnevia.firehawk.activity.dialog.OpenLocationDialog
import cn.com.telnevia.firehawk.activity.viewmodels.MainModel
import cn.com.telnevia.firehawk.app.AppContext
import cn.com.telnevia.firehawk.data.BoundDevicesListener
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.databinding.ActivityMainBinding
import cn.com.telnevia.firehawk.myutils.EventMessage
import cn.com.telnevia.firehawk.myutils.ForegroundMonitor
import cn.com.telnevia.firehawk.myutils.ImageStore
import cn.com.telnevia.firehawk.myutils.LocaleManageUtil
import cn.com.telnevia.firehawk.sql.data.DeviceData
import listener.ConfirmDialogListener
import listener.DeviceChangeListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The app's one activity: hosts the navigation graph, shows the bound devices over the main
 * screen, starts Bluetooth and ticks the model once a second.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Set at the start of onCreate, before any listener, the tick or startBluetooth reads it;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mainModel: MainModel
    var localeManageUtil: LocaleManageUtil? = null
    private lateinit var binding: ActivityMainBinding
    private lateinit var devicesAdapter: MyDevicesRecyclerViewAdapter
    /**
     * Fragments' timer listeners by tag: registering a tag again replaces its listener, and
     * insertion order is the order they are called in.
     */
    private val timerRunListeners = LinkedHashMap<String, BoundDevicesListener>()
    private val tickHandler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            mainModel.tickCounters()
            // bound devices that lost their link are connected again (at most every 10 s)
            mainModel.alarmController.connectBoundDevices()
            // Reposting after the work makes the period one second plus the work's time; only
            // removeCallbacks in onDestroy ends the chain.
            tickHandler.postDelayed(this, 1000)
        }
    }

    /** The screens take the language the user chose (LocaleManageUtil), kept by the application. */
    override fun attachBaseContext(newBase: Context) {
        val app = newBase.applicationContext as AppContext
        // Made and initialised once and stored on the application, so an activity recreated after
        // a language change reuses the same instance.
        val util = app.localeManageUtil ?: LocaleManageUtil(app).also { it.init(); app.localeManageUtil = it }
        localeManageUtil = util
        // A copy, so newBase's own configuration stays untouched; its locale becomes the first
        // locale of the util's refreshed context.
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(util.refreshContext().resources.configuration.locales[0])
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContext.instance.changingMode = false
        // ViewModelProvider hands back the same MainModel after a recreation, so init runs again
        // on it with the new fragment manager and activity.
        mainModel = ViewModelProvider(this).get(MainModel::class.java)
        mainModel.init(supportFragmentManager, this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        devicesAdapter = MyDevicesRecyclerViewAdapter(DeviceBounded.getDevicesBounded(), deviceActions)
        binding.rvDevices.adapter = devicesAdapter
        binding.addDevice.setOnClickListener { addDevice() }
        binding.settings.setOnClickListener { navController().navigate(R.id.menuFragment) }
        // Kept under the tag "MainActivity", the same key onDestroy removes; any device change
        // redraws the list.
        mainModel.addDeviceChangeListener("MainActivity", object : DeviceChangeListener {
            override fun deviceChange(changedDevice: DeviceData) = refreshDevices()
            override fun curDeviceChange(changedDevice: DeviceData) {}
        })
        mainModel.setBoundDevicesListener(timerTick)
        mainModel.foregroundListener = object : ForegroundMonitor.AppForegroundListener {
            override fun onForeground() = mainModel.restoreAlarmDialogs()
            override fun onBackground() {}
        }
        ImageStore.registerLaunchers(this, object : ImageStore.PhotoPickCallback {
            override fun onCropped(bitmap: android.graphics.Bitmap) = mainModel.notifyPhotoChange(bitmap)
        })
        startBluetooth()
        tickHandler.postDelayed(tick, 1000)
        EventBus.getDefault().register(this)
    }

    /** A new language: the screens are made again in it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage) = recreate()

    override fun onDestroy() {
        // After this, events no longer reach this instance, and removing the tick stops the chain
        // from calling the model after destruction.
        EventBus.getDefault().unregister(this)
        tickHandler.removeCallbacks(tick)
        mainModel.removeDeviceChangeListener("MainActivity")
        super.onDestroy()
    }

    private fun navController() =
        (supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).navController

    /** Bluetooth, its permissions and location first; then scanning and the bound devices. */
    private fun startBluetooth() {
        val controller = mainModel.alarmController
        controller.initBluetooth(this)
        controller.mConnectionCallback = mainModel.disconnectListener
        controller.bleScanManager.scanResultListener = { mainModel.onScanResult(it) }
        // Without scan, connect or fine location permission it stops here: the dialog's allow asks
        // for all three with request code 1, and onRequestPermissionsResult runs this method
        // again.
        if (!BlePermissions.hasScanConnectPermission(this) || !BlePermissions.hasFineLocationPermission(this)) {
            mainModel.showLocationPermissionDialog(this, object : ConfirmDialogListener {
                override fun allowOnClick() {
                    BlePermissions.markPermissionRequested(this@MainActivity)
                    requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION), 1)
                }
                override fun refuseOnClick() {}
            })
            return
        }
        // Location being off does not stop the rest: the dialog is shown while the notification
        // check, scanning and reconnection still go ahead.
        if (!BlePermissions.isLocationEnabled(this)) {
            OpenLocationDialog().apply {
                // allow opens the system's location settings, where the user switches it on
                setListener(object : ConfirmDialogListener {
                    override fun allowOnClick() = startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    override fun refuseOnClick() {}
                })
            }.show(supportFragmentManager, "OpenLocationDialog")
        }
        mainModel.checkNotificationPermission(this)
        controller.restartScanIfIdle()
        controller.connectBoundDevices()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only scan and connect are checked again; if fine location is still missing,
        // startBluetooth shows the permission dialog once more, and if scan or connect was refused
        // nothing happens.
        if (requestCode == 1 && BlePermissions.hasScanConnectPermission(this)) startBluetooth()
    }

    /** More than three devices cannot be bound; otherwise the found thermometers are listed. */
    private fun addDevice() {
        // Example: with three devices bound the over-limit dialog appears; with two, the scan
        // dialog opens.
        if (DeviceBounded.getDevicesBounded().size >= 3) {
            mainModel.showDevicesOverDialog()
        } else {
            mainModel.scanDeviceDialog.show(supportFragmentManager, "ScanDeviceDialog")
            // The dialog is the model's single instance; it is filled with the registry's pending
            // devices right after show is called.
            mainModel.scanDeviceDialog.updateDevices(DeviceBounded.getPendingDevices())
        }
    }

    /**
     * Initialised with the other properties during construction, so it exists when onCreate hands
     * it to the adapter.
     */
    private val deviceActions = object : DeviceViewBinder.DeviceItemActionListener {
        override fun onItemClick(holder: View, device: DeviceData, position: Int, index: Int) {
            // the probe pages run over every probe of every device: this probe's page
            val page = DeviceBounded.getDevicesBounded().take(position).sumOf { it.probeCount } + index
            // Example: with bound devices of 2 and 1 probes, tapping probe 0 of the second device
            // (position 1) gives page 2 + 0 = 2, while proSelect carries the probe index 0 within
            // its device.
            SettingDataUtil.setPendingIndex(page)
            navController().navigate(R.id.tp960HomeFragment, Bundle().apply { putInt("proSelect", index) })
        }

        override fun onItemLongClick(holder: View, device: DeviceData) {
            // the registry's own entry: the settings and timer screens change it in place
            DeviceBounded.setCurrentDevice(DeviceBounded.getDeviceById(device.deviceId))
            // The item ids 0, 1 and 2 are what the when below switches on; id 2 falls to the else
            // branch.
            PopupMenu(this@MainActivity, holder).apply {
                menu.add(0, 0, 0, R.string.device_settings)
                menu.add(0, 1, 1, R.string.probe_timer)
                menu.add(0, 2, 2, R.string.remove_device)
                setOnMenuItemClickListener {
                    when (it.itemId) {
                        0 -> navController().navigate(R.id.homeSettingFragment)
                        1 -> navController().navigate(R.id.clockFragment, Bundle().apply { putInt("proSelect", 0) })
                        else -> {
                            // Order: the controller releases the device, the registry unbinds it,
                            // and only then is the list redrawn from the registry.
                            mainModel.alarmController.releaseDevice(device)
                            DeviceBounded.unBoundDevice(device)
                            refreshDevices()
                        }
                    }
                    true
                }
            }.show()
        }
    }

    fun refreshDevices() = devicesAdapter.updateDevices(DeviceBounded.getDevicesBounded())

    /** Counts every running probe timer down by one second and tells the timer screens. */
    private val timerTick = object : BoundDevicesListener {
        override fun boundDevicesTimerRun(deviceList: ArrayList<DeviceData>) {
            for (device in deviceList) {
                for (slot in device.timerSet.indices) {
                    // Only slots with a timer set count down, and a count stops at 0: with
                    // timerSet 300 and count 1 it goes to 0 and then stays there.
                    if (device.timerSet[slot] > 0 && device.timerCounts[slot] > 0) device.timerCounts[slot]--
                }
            }
            // Looked up again by id, so listeners get the registry's own entry; null when there is
            // no current device or the lookup finds none.
            val current = DeviceBounded.getCurrentDevice()?.let { DeviceBounded.getDeviceById(it.deviceId) }
            // Iterates a copy, so a listener that registers or removes a tag while being called
            // does not disturb the loop.
            for (listener in timerRunListeners.values.toList()) {
                listener.boundDevicesTimerRun(deviceList)
                // curDeviceTimerRun reaches each listener only when a current device was found.
                current?.let { listener.curDeviceTimerRun(it) }
            }
        }

        override fun curDeviceTimerRun(deviceData: DeviceData) {}
    }

    /** True once the settings and, before them, the bound devices are loaded. */
    fun canSkip() = SettingDataUtil.checkSettingIfNull(application, AppContext.instance.getDb())

    fun setOnMainActivity(on: Boolean) {
        // Shows or hides the bound-device list over the screens; showing it also reloads the list
        // from the registry.
        binding.deviceList.visibility = if (on) View.VISIBLE else View.GONE
        if (on) refreshDevices()
    }

    fun setDeviceStateListener(tab: String, listener: DeviceChangeListener) = mainModel.addDeviceChangeListener(tab, listener)

    fun removeDeviceStateListener(tab: String) = mainModel.removeDeviceChangeListener(tab)

    fun setTimerRunListener(tab: String, listener: BoundDevicesListener) {
        timerRunListeners[tab] = listener
    }

    fun removeTimerRunListener(tab: String) {
        timerRunListeners.remove(tab)
    }

    fun changeTitleColorToRed() = applyTitleColor(R.color.title_red)

    fun changeTitleColorToRedWithNight() = applyTitleColor(R.color.title_red_night)

    fun changeTitleColorToGray() = applyTitleColor(R.color.title_gray)

    /**
     * Takes a background resource rather than a colour, and leaves the status bar transparent over
     * it.
     */
    fun changeTitleColorToTransparent(res: Int) {
        binding.titleBar.setBackgroundResource(res)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
    }

    private fun applyTitleColor(color: Int) {
        binding.titleBar.setBackgroundColor(ContextCompat.getColor(this, color))
        window.statusBarColor = ContextCompat.getColor(this, color)
    }

    /** Applies the saved screen mode: 0 follows the system, 1 is light, 2 is dark. */
    fun changeMode() {
        val mode = when (SettingDataUtil.getSetting().index) {
            1 -> AppCompatDelegate.MODE_NIGHT_NO
            2 -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            // only a change of the screen's night state recreates the activity, whose onCreate
            // clears the flag again
            val night = when (mode) {
                AppCompatDelegate.MODE_NIGHT_NO -> Configuration.UI_MODE_NIGHT_NO
                AppCompatDelegate.MODE_NIGHT_YES -> Configuration.UI_MODE_NIGHT_YES
                else -> application.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            }
            // Example: switching to dark (2) while the screen is light sets the flag; switching to
            // follow system while system and screen are both dark leaves it false.
            AppContext.instance.changingMode = night != (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
            AppCompatDelegate.setDefaultNightMode(mode)
        }
    }
}
