/*
 * Lists scanned devices in one RecyclerView as three consecutive groups: deviceType 3 with
 * probeCount 1, deviceType 3 with any other probe count, then every other type. updateItems
 * rebuilds the three group lists from a new input list and triggers a full rebind.
 * onBindViewHolder maps an adapter position to a group by subtracting the sizes of earlier groups,
 * sets the row artwork and name, and wires click listeners that pass the matching DeviceData to
 * the ScanDeviceClickListener given to the constructor. Rows in the third group get no row or name
 * click listeners. The row number restarts at 1 in each group and is hidden when there is at most
 * one device.
 */
package cn.com.telnevia.firehawk.activity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.databinding.ItemScanDeviceBinding
import cn.com.telnevia.firehawk.myutils.OtherUtils

import ble.ScanConfig
import cn.com.telnevia.firehawk.sql.data.DeviceData

class ScanDeviceAdapter(data: ArrayList<DeviceData>, private val scanDeviceOnClickListener: ScanDeviceClickListener) : RecyclerView.Adapter<ScanDeviceAdapter.ViewHolder>() {

    /**
     * allDevices keeps the copies in input order and drives getItemCount; the three lists below
     * hold those same objects, split by type, and their sizes always add up to allDevices.size.
     */
    private val allDevices = mutableListOf<DeviceData>()
    private val tp960Devices = mutableListOf<DeviceData>()
    private val tp962Devices = mutableListOf<DeviceData>()
    private val otherDevices = mutableListOf<DeviceData>()


    init {
        // The property initializers above run before this block, so the lists exist; with an empty
        // input the size check in updateItems passes at once and it returns without notifying.
        updateItems(data)
    }
    /**
     * The type argument is ignored, so every device in the third group gets the same icon.
     */
    private fun getIconForType(type: Int): Int {
        return R.mipmap.tp25_small
    }

    interface ScanDeviceClickListener {
        fun onDeviceClick(device: DeviceData)
    }


    inner class ViewHolder(val binding: ItemScanDeviceBinding) : RecyclerView.ViewHolder(binding.root)


    override fun getItemCount(): Int =  allDevices.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val binding = holder.binding
        // index starts as the position and is reset to the in-group offset for groups 2 and 3, so
        // the number shown counts from 1 within each group.
        var index = position

        // --- Group 1: TP960 Devices ---
        if (position < tp960Devices.size) {
            binding.ivTypeIcon.visibility = View.GONE
            // Names at index 6 or 9 of the common names show the alternate image instead of the
            // model button: index 6 gets i61 and index 9 gets i61_w.
            if (tp960Devices[position].deviceName == ScanConfig.getCommonNames()[6] ||
                tp960Devices[position].deviceName == ScanConfig.getCommonNames()[9]) {
                binding.btnTp960.visibility = View.GONE
                binding.ivAltDevice.visibility = View.VISIBLE
                binding.tvName.text = holder.binding.root.context.getString(R.string.app_name)
                binding.ivAltDevice.setImageResource(
                    if (tp960Devices[position].deviceName == ScanConfig.getCommonNames()[6]) R.mipmap.i61
                    else R.mipmap.i61_w
                )
            } else {
                val appName: String
                // Each branch assigns appName exactly once, which lets it be a val declared
                // without a value above.
                when (tp960Devices[position].deviceName) {
                    ScanConfig.getCommonNames()[7] -> {
                        binding.ivProduct.setImageResource(R.mipmap.tp970_pro)
                        binding.ivBox.setImageResource(R.mipmap.tp970_box)
                        appName = holder.binding.root.context.getString(R.string.app_name_970)
                    }
                    ScanConfig.getCommonNames()[8] -> {
                        binding.ivProduct.setImageResource(R.mipmap.tp962pro_white)
                        binding.ivBox.setImageResource(R.mipmap.tp960_box)
                        appName = holder.binding.root.context.getString(R.string.app_name)
                    }
                    else -> {
                        binding.ivProduct.setImageResource(R.mipmap.tp960pro_single)
                        binding.ivBox.setImageResource(R.mipmap.tp960_box)
                        appName = holder.binding.root.context.getString(R.string.app_name)
                    }
                }
                binding.tvName.text = OtherUtils.formatName(appName)
                binding.btnTp960.visibility = View.VISIBLE
                binding.ivAltDevice.visibility = View.GONE
            }
            // Hidden explicitly because this holder may have shown a row from the second group
            // before.
            binding.btnTp962.visibility = View.GONE

            // Each lambda captures this bind's position as an index into tp960Devices; the next
            // bind of the holder replaces them.
            binding.layoutItem.setOnClickListener { v -> onRowClick(position, v) }
            binding.tvName.setOnClickListener { v  -> onTp960TextClick(position, holder, v) }
            binding.btnTp960.setOnClickListener { v  -> onTp960ImageClick(position, holder, v) }
            binding.ivAltDevice.setOnClickListener { v  -> onTp960ButtonClick(position, holder, v) }

            // --- Group 2: TP962 Devices ---
        } else if (position < tp960Devices.size + tp962Devices.size) {
            binding.ivTypeIcon.visibility = View.GONE
            binding.btnTp960.visibility = View.GONE
            binding.ivAltDevice.visibility = View.GONE
            binding.btnTp962.visibility = View.VISIBLE

            // With 2 devices in the first group and 3 in the second, position 3 gives idx 1, the
            // second device of this group.
            val idx = position - tp960Devices.size
            index = idx
            binding.tvName.text = holder.binding.root.context.getString(R.string.app_name3)
            binding.layoutItem.setOnClickListener { v -> onTp962ItemClick(idx, holder, v) }
            binding.tvName.setOnClickListener { v -> onTp962TextClick(idx, holder, v) }
            binding.btnTp962.setOnClickListener { v -> onTp962ButtonClick(idx, holder, v) }

            // --- Group 3: Other Devices ---
        } else {
            binding.ivTypeIcon.visibility = View.VISIBLE
            binding.btnTp960.visibility = View.GONE
            binding.ivAltDevice.visibility = View.GONE
            binding.btnTp962.visibility = View.GONE
            // These rows pick nothing, so the listeners of a group the holder showed before go.
            binding.layoutItem.setOnClickListener(null)
            binding.tvName.setOnClickListener(null)
            // With group sizes 2 and 3, position 6 gives idx 1 in otherDevices.
            val idx = position - tp960Devices.size - tp962Devices.size
            index = idx
            val data = otherDevices[idx]
            binding.tvName.text = data.deviceName
            binding.ivTypeIcon.setImageResource(getIconForType(data.deviceType))

        }

        // Hide the index if only one device exists
        if (tp960Devices.size + tp962Devices.size + otherDevices.size <= 1) {
            // A total of 0 or 1 devices means a single row at most, so no number is shown.
            binding.tvIndex.visibility = View.INVISIBLE
        } else {
            binding.tvIndex.visibility = View.VISIBLE
            // index is the in-group offset, so the first row of each group shows "1".
            binding.tvIndex.text = "${index + 1}"
        }
    }

    // --- Event Handlers ---

    private fun onRowClick(position: Int,view:View) {
        // Unlike the handlers below, this one has no try/catch, so an exception from the lookup or
        // the listener is not turned into a Toast.
        scanDeviceOnClickListener.onDeviceClick(tp960Devices[position])
    }

    private fun onTp960TextClick(position: Int, holder: ViewHolder, view:View) {
        // Any exception from the index lookup or the listener is caught and its message shown in a
        // long Toast.
        try {
            scanDeviceOnClickListener.onDeviceClick(tp960Devices[position])
        } catch (e: Exception) {
            Toast.makeText(holder.binding.root.context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    private  fun onTp960ImageClick(position: Int, holder: ViewHolder, view:View) {
        try {
            scanDeviceOnClickListener.onDeviceClick(tp960Devices[position])
        } catch (e: Exception) {
            Toast.makeText(holder.binding.root.context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun onTp960ButtonClick(position: Int, holder: ViewHolder, view:View) {
        try {
            scanDeviceOnClickListener.onDeviceClick(tp960Devices[position])
        } catch (e: Exception) {
            Toast.makeText(holder.binding.root.context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The three handlers for the second group receive an offset within tp962Devices, not the
     * adapter position.
     */
    private fun onTp962ItemClick(position: Int, holder: ViewHolder, view:View) {
        try {
            scanDeviceOnClickListener.onDeviceClick(tp962Devices[position])
        } catch (e: Exception) {
            Toast.makeText(holder.binding.root.context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun onTp962TextClick(position: Int, holder: ViewHolder,  view:View) {
        try {
            scanDeviceOnClickListener.onDeviceClick(tp962Devices[position])
        } catch (e: Exception) {
            Toast.makeText(holder.binding.root.context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun onTp962ButtonClick(position: Int, holder: ViewHolder, view:View) {
        try {
            scanDeviceOnClickListener.onDeviceClick(tp962Devices[position])
        } catch (e: Exception) {
            Toast.makeText(holder.binding.root.context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * setData is the public way to replace the list after construction; it goes through the same
     * unchanged-list check.
     */
    fun setData(data: ArrayList<DeviceData>) = updateItems(data)
    // Rebuilds internal lists from flat data
    @Synchronized
    private fun updateItems(list: ArrayList<DeviceData>) {
        // Skip the refresh when the device list is unchanged
        if (allDevices.size == list.size && allDevices.indices.all { allDevices[it].deviceId == list[it].deviceId }) {
            // Only deviceId values are compared, in order: a list with the same devices in the
            // same order but changed fields is ignored, while the same ids in another order cause
            // a full rebuild.
            return
        }
        allDevices.clear()
        // The group lists are filled from allDevices below, so they hold the objects that copy()
        // returned, not the caller's.
        list.forEach { allDevices.add(it.copy()) }

        tp960Devices.clear()
        tp962Devices.clear()
        otherDevices.clear()
        for (data in allDevices) {
            when (data.deviceType) {
                // probeCount 1 goes to the first group; any other value, such as 4 or 0, puts a
                // deviceType 3 device in the second group.
                3 -> { if (data.probeCount == 1) tp960Devices.add(data) else tp962Devices.add(data) }
                else -> {otherDevices.add(data)}
            }
        }

        // Positions in all three groups may shift after regrouping, so the whole list is rebound
        // rather than single items.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate Binding directly from the adapter
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView adds the item view to the parent itself.
        val binding = ItemScanDeviceBinding.inflate(inflater, parent, false)
        return ViewHolder(binding)
    }
}
