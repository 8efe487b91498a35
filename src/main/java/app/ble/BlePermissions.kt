/*
 * Answers the Bluetooth readiness checks: whether the adapter is on, whether the scan, connect and
 * fine location permissions are granted, and whether location services are on. Two flags are also
 * read from and written to the calling activity's private preferences. isLocationNeeded returns
 * true, so the location mode is always checked and the stored default in isLocationNotRequired is
 * false.
 */
package app.ble

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * BT开启状态
 */
object BlePermissions {

    /**
     * 检查蓝牙是否开启
     */
    fun isBluetoothEnabled(application: Application): Boolean {
        // A device with no Bluetooth adapter yields a null adapter here, and the method then
        // reports false.
        val bluetoothManager =
            application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter
        return adapter?.isEnabled ?: false
    }


    /**
     * 检查是否获得BT的scan和connect权限
     */
    fun hasScanConnectPermission(context: Context) =
        ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED

    /**
     * 检查位置是否开启
     */
    fun isLocationEnabled(context: Context) = if (isLocationNeeded()) {
        // If the LOCATION_MODE setting cannot be found, location is treated as off.
        val mode: Int = try {
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
        } catch (e: Settings.SettingNotFoundException) {
            Settings.Secure.LOCATION_MODE_OFF
        }
        mode != Settings.Secure.LOCATION_MODE_OFF
    } else {
        true
    }

    /**
     * 检查是否获得了位置权限
     */
    fun hasFineLocationPermission(context: Context) =
        ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Activity.getPreferences opens a file private to that activity, so each activity keeps its
     * own copy of this flag.
     */
    fun isLocationNotRequired(activity: Activity): Boolean {
        val preferences = activity.getPreferences(Context.MODE_PRIVATE)
        // If the flag was never stored, this falls back to the negation of isLocationNeeded(), which
        // makes the result false.
        return preferences.getBoolean("location_not_required", !isLocationNeeded())
    }

    /**
     * 检查是否需要获取位置
     */
    fun isLocationNeeded(): Boolean {
        // Fixed at true, which makes isLocationEnabled read the system location mode on every
        // call.
        return true
    }

    /**
     * apply() commits the edit to memory at once and writes it to disk in the background. The flag
     * lives only in this activity's preferences.
     */
    fun markPermissionRequested(activity: Activity) {
        activity.getPreferences(Context.MODE_PRIVATE)
            .edit()
            .putBoolean("permission_requested", true)
            .apply()
    }
}
