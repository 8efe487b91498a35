/*
 * Fills one row of the device list, either the two-reading layout held in tp960Binding or the
 * four-reading layout held in tp962Binding. Each call reads the Celsius preference from
 * SettingDataUtil and sends raw readings and target values through TempConverter.formatTemp. Each
 * binder sets the digital typeface, the 1-based row number, the readings (or "--" when the device
 * is disabled), the targets parsed from meatTempSetting and the unit label. The two-reading binder
 * also picks which icon and model group show by comparing the device name with entries of
 * ScanConfig.getCommonNames(). The object keeps no state, and each view a binder touches is
 * written on every path, so a recycled holder keeps nothing from its previous row.
 */
package cn.com.telnevia.firehawk.activity.adapter

import android.graphics.Typeface
import android.view.View

import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.myutils.TempConverter

import ble.ScanConfig
import cn.com.telnevia.firehawk.sql.data.DeviceData

/**
 * Binds device rows for the TP960 and TP962 layouts.
 */
object DeviceViewBinder {

    // Interface for user actions
    interface DeviceItemActionListener {
        fun onItemClick(holder: View, device: DeviceData, position: Int, index: Int)
        fun onItemLongClick(holder: View, device: DeviceData)
    }

    /**
     * 处理 TP960 布局
     */
    fun bindSingleTempItem(position: Int, holder: MyDevicesRecyclerViewAdapter.ViewHolder, deviceItem: DeviceData) {

        // 1. Prepare Data
        val isCelsius = SettingDataUtil.getSetting().isCelsius
        // deviceTemps is indexed directly, so it needs at least two entries or this throws
        // IndexOutOfBoundsException; both values are read even when the device is disabled.
        val t0 = deviceItem.deviceTemps[0]
        val t1 = deviceItem.deviceTemps[1]

        // 2. Setup Typeface (Digital Font)
        val tf = Typeface.createFromAsset(holder.tp960Binding.root.context.assets, "fonts/DS-DIGI-1.ttf")
        // tf is loaded from the asset file again on every bind and then shared by the four text
        // views below.
        holder.tp960Binding.tvIndex.typeface = tf
        holder.tp960Binding.tvTemp1.typeface = tf
        holder.tp960Binding.tvTargetTemp.typeface = tf
        holder.tp960Binding.tvTemp2.typeface = tf

        // 3. Common Info
        holder.tp960Binding.tvIndex.text = "${position + 1}"

        // Check device names
        when (deviceItem.deviceName) {

            // --- Models shown with the i61 icon ---
            ScanConfig.getCommonNames()[6], ScanConfig.getCommonNames()[9] -> {
                // All four visibilities are set in every branch, so a holder reused from another
                // model never keeps the previous row's icon state.
                holder.tp960Binding.ivProduct.visibility = View.GONE
                holder.tp960Binding.viewTp960.visibility = View.GONE
                holder.tp960Binding.viewTp970.visibility = View.GONE
                holder.tp960Binding.ivAltIcon.visibility = View.VISIBLE
            }

            // --- TP970 ---
            ScanConfig.getCommonNames()[7] -> {
                holder.tp960Binding.ivProduct.visibility = View.VISIBLE
                holder.tp960Binding.viewTp960.visibility = View.GONE
                holder.tp960Binding.viewTp970.visibility = View.VISIBLE
                holder.tp960Binding.ivAltIcon.visibility = View.GONE
            }

            // --- Others ---
            else -> {
                holder.tp960Binding.ivProduct.visibility = View.VISIBLE
                holder.tp960Binding.viewTp960.visibility = View.VISIBLE
                holder.tp960Binding.viewTp970.visibility = View.GONE
                holder.tp960Binding.ivAltIcon.visibility = View.GONE
            }
        }

        // --- Image & Background ---
        if (ScanConfig.getAltNames().contains(deviceItem.deviceName)) {
            // This check is independent of the when above: a name at index 6 or 9 of the common
            // names still sets the hidden ivProduct image, and getAltNames only decides white or
            // standard artwork for both views.
            holder.tp960Binding.ivProduct.setImageResource(R.mipmap.tp962pro_white)
            holder.tp960Binding.ivAltIcon.setBackgroundResource(R.mipmap.i61_w)
        } else {
            holder.tp960Binding.ivProduct.setImageResource(R.mipmap.tp960pro_single)
            holder.tp960Binding.ivAltIcon.setBackgroundResource(R.mipmap.i61)
        }

        // 4. Main Temperature Display
        if (deviceItem.isEnabled) {
            // Conversion to the chosen unit and the text format both happen inside
            // TempConverter.formatTemp, which gets the raw reading and isCelsius.
            holder.tp960Binding.tvTemp1.text = TempConverter.formatTemp(t0, isCelsius)
            holder.tp960Binding.tvTemp2.text = TempConverter.formatTemp(t1, isCelsius)
        } else {
            holder.tp960Binding.tvTemp1.text = "--"
            holder.tp960Binding.tvTemp2.text = "--"
        }

        // 5. Hide Secondary Temps
        holder.tp960Binding.viewSecondaryTemp.visibility = View.GONE
        // INVISIBLE keeps the indicator's space in the layout, while the GONE temp view above
        // gives up its space.
        holder.tp960Binding.viewSecondaryIndicator.visibility = View.INVISIBLE

        // 6. Target temperature setting
        if (deviceItem.meatTempSetting.isNotEmpty()) {
            if (deviceItem.meatTempSetting[0].isNotEmpty() && deviceItem.meatTempSetting[0] != "--") {
                val target = deviceItem.meatTempSetting[0].split("_")[0].toDouble()
                holder.tp960Binding.tvTargetTemp.text = TempConverter.formatTemp(target, isCelsius)
            } else {
                holder.tp960Binding.tvTargetTemp.text = "--"
            }
        } else {
            holder.tp960Binding.tvTargetTemp.text = "--"
        }

        // The unit label follows the same isCelsius value used for every reading above, so label
        // and numbers always agree.
        holder.tp960Binding.tvUnit.text = holder.rootView.context.getString(if (isCelsius) R.string.c else R.string.f)
    }

    /**
     * 处理 TP962 布局
     */
    fun bindQuadTempItem(position: Int, holder: MyDevicesRecyclerViewAdapter.ViewHolder, deviceItem: DeviceData) {

        // 1. Prepare Data
        val isCelsius = SettingDataUtil.getSetting().isCelsius
        // The four-reading layout needs at least four entries in deviceTemps, read here whether or
        // not the device is enabled.
        val t1 = deviceItem.deviceTemps[0]
        val t2 = deviceItem.deviceTemps[1]
        val t3 = deviceItem.deviceTemps[2]
        val t4 = deviceItem.deviceTemps[3]

        // 2. Common Info
        holder.tp962Binding.tvIndex.text = "${position + 1}"

        // 3. Setup Typeface
        val tf = Typeface.createFromAsset(holder.tp962Binding.root.context.assets, "fonts/DS-DIGI-1.ttf")
        holder.tp962Binding.tvIndex.typeface = tf
        holder.tp962Binding.tvTemp1.typeface = tf // T1
        holder.tp962Binding.tvTargetTemp1.typeface = tf
        holder.tp962Binding.tvTemp2.typeface = tf // T2
        holder.tp962Binding.tvTemp3.typeface = tf // T3
        holder.tp962Binding.tvTargetTemp2.typeface = tf
        holder.tp962Binding.tvTemp4.typeface = tf // T4

        // 4. Main Temperatures
        if (deviceItem.isEnabled) {
            holder.tp962Binding.tvTemp1.text = TempConverter.formatTemp(t1, isCelsius)
            holder.tp962Binding.tvTemp3.text = TempConverter.formatTemp(t3, isCelsius)
            holder.tp962Binding.tvTemp2.text = TempConverter.formatTemp(t2, isCelsius)
            // The first secondary group is hidden in both branches, so its state never depends on
            // isEnabled.
            holder.tp962Binding.viewSecondaryTemp1.visibility = View.GONE
            holder.tp962Binding.viewSecondaryIndicator1.visibility = View.INVISIBLE
            holder.tp962Binding.tvTemp4.text = TempConverter.formatTemp(t4, isCelsius)
        } else {
            holder.tp962Binding.tvTemp1.text = "--"
            holder.tp962Binding.tvTemp3.text = "--"
            holder.tp962Binding.tvTemp2.text = "--"
            holder.tp962Binding.tvTemp4.text = "--"
            holder.tp962Binding.viewSecondaryTemp1.visibility = View.GONE
            holder.tp962Binding.viewSecondaryIndicator1.visibility = View.INVISIBLE
        }

        // 5. Hide Secondary Temps
        holder.tp962Binding.viewSecondaryTemp2.visibility = View.GONE
        holder.tp962Binding.viewSecondaryIndicator2.visibility = View.INVISIBLE

        // 6. Target temperature settings
        // Index 0
        if (deviceItem.meatTempSetting.isNotEmpty()) {
            if (deviceItem.meatTempSetting[0].isNotEmpty() && deviceItem.meatTempSetting[0] != "--") {
                // The first target shows entry 0, parsed the same way as in the two-reading
                // binder.
                holder.tp962Binding.tvTargetTemp1.text = TempConverter.formatTemp(deviceItem.meatTempSetting[0].split("_")[0].toDouble(), isCelsius)
            } else {
                holder.tp962Binding.tvTargetTemp1.text = "--"
            }
        } else {
            holder.tp962Binding.tvTargetTemp1.text = "--"
        }

        // Index 2
        if (deviceItem.meatTempSetting.isNotEmpty()) {
            // The second target shows entry 2, and entry 1 is never read; the outer check only
            // tests for a non-empty list, so a list with one or two entries makes this index
            // throw.
            if (deviceItem.meatTempSetting[2].isNotEmpty() && deviceItem.meatTempSetting[2] != "--") {
                holder.tp962Binding.tvTargetTemp2.text = TempConverter.formatTemp(deviceItem.meatTempSetting[2].split("_")[0].toDouble(), isCelsius)
            } else {
                holder.tp962Binding.tvTargetTemp2.text = "--"
            }
        } else {
            holder.tp962Binding.tvTargetTemp2.text = "--"
        }

        // Unit label
        holder.tp962Binding.tvUnit.text = holder.rootView.context.getString(if (isCelsius) R.string.c else R.string.f)
    }
}
