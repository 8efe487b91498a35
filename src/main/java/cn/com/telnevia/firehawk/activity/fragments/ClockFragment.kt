/*
 * Lets the user view and run one timer slot of the current device with three wheel pickers for
 * hours, minutes and seconds. After the view is created, initViews fills the picker label lists,
 * reads the slot index from the arguments, registers a listener with MainActivity under the key
 * "ClockFragment" and shows the device's saved state through refreshSelected. While the slot runs,
 * the listener keeps pushing the remaining count into the wheels. The start/stop button sets or
 * disables the slot through DeviceBounded, and clear and back both unregister the listener before
 * navigating away.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.data.BoundDevicesListener
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.databinding.FragmentClockBinding
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.sql.data.DeviceData

class ClockFragment : Fragment() {
    /**
     * Set in onCreateView; the binding getter below throws if it is read before then.
     */
    private var _binding: FragmentClockBinding? = null
    /**
     * Set in initViews; the button handlers and onDestroyView dereference it with !!, so they rely
     * on initViews having run.
     */
    private var main: MainActivity? = null

    private val binding get() = _binding!!
    /**
     * Two-digit labels filled by initViews: 24 for hours, 60 each for minutes and seconds, so a
     * wheel's index equals its numeric value.
     */
    private val hour = ArrayList<String>()
    private val min = ArrayList<String>()
    private val second = ArrayList<String>()

    /**
     * 0-based
     */
    var proSelect = 0
    /**
     * Remaining seconds of the selected slot, as last read from the device in refreshSelected.
     */
    var leftSecond = 0

    private val initHandler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
                initViews()
            }
        }
    }

    private fun refreshSelected(deviceData: DeviceData) {
        // proSelect must be a valid index into both timerCounts and timerSet.
        leftSecond = deviceData.timerCounts[proSelect]
        val isSet = deviceData.timerSet[proSelect]
        // A positive timerSet marks the slot as running. The pickers are then locked and the
        // button offers stop; otherwise they are free again and the button offers start.
        if (isSet > 0) {
            binding.hourPicker.isEnabled=false
            binding.minutePicker.isEnabled=false
            binding.secondPicker.isEnabled=false
            binding.startStopButton.setText(R.string.stop)
        } else {
            binding.hourPicker.isEnabled=true
            binding.minutePicker.isEnabled=true
            binding.secondPicker.isEnabled=true
            binding.startStopButton.setText(R.string.start)
        }
        // Splits the count into wheel positions, e.g. 3725 gives h = 1, m = 125 / 60 = 2, s = 5.
        val h = leftSecond/3600
        val m = leftSecond%3600/60
        val s = leftSecond%60
        AppLogger.debug("refreshSelected", "leftSecond:$leftSecond" + "  h：$h" +"  m:$m"+"  s:$s")

        // Each value is used directly as an index, which works because every label list starts at
        // "00" and counts up by one.
        binding.hourPicker.setSelected(h, hour)
        binding.minutePicker.setSelected(m, min)
        binding.secondPicker.setSelected(s, second)
    }

    private val timerRunListener = object : BoundDevicesListener{

        // Left empty: this screen reacts only to the current device.
        override fun boundDevicesTimerRun(deviceList: ArrayList<DeviceData>) {
        }

        // The wheels follow the count only while this slot's timer runs, so a pick is kept.
        override fun curDeviceTimerRun(deviceData: DeviceData) {
            if (deviceData.timerSet[proSelect] > 0) refreshSelected(deviceData)
        }
    }

    fun initViews() {
        // Zero-pads values below 10, so 5 becomes "05"; hours stop at 23, while minutes and
        // seconds run to 59.
        for (i in 0..59) {
            min.add((if (i < 10) "0" else "") + "$i")
            second.add((if (i < 10) "0" else "") + "$i")
            if (i <= 23) {
                hour.add((if (i < 10) "0" else "") + "$i")
            }
        }
        // With no arguments, proSelect keeps its default of 0; a missing key also yields 0 from
        // getInt.
        arguments?.apply {
            proSelect = getInt("proSelect")
        }
        // The cast requires the host to be MainActivity; the same key is used later to remove the
        // listener.
        main = (activity as MainActivity)
        main!!.setTimerRunListener("ClockFragment", timerRunListener)
        // Consume clicks so they don't reach the views underneath
        binding.root.setOnClickListener {}
        // Unregisters first so that timer updates no longer call refreshSelected once the screen
        // is left.
        binding.backButton.setOnClickListener {
            main!!.removeTimerRunListener("ClockFragment")
            findNavController().navigate(R.id.clock_go_back)
        }
        binding.hourPicker.setTextColor(ContextCompat.getColor(requireContext(),R.color.text_black))
        binding.hourPicker.setData(hour)
        binding.minutePicker.setTextColor(ContextCompat.getColor(requireContext(),R.color.text_black))
        binding.minutePicker.setData(min)
        binding.secondPicker.setTextColor(ContextCompat.getColor(requireContext(),R.color.text_black))
        binding.secondPicker.setData(second)
        binding.startStopButton.setOnClickListener {
            // The button's action follows DeviceBounded's state for the slot, not the text
            // currently on the button.
            if (DeviceBounded.isTimerSet(proSelect)) {
                DeviceBounded.disableTimerSlot(proSelect)
                binding.hourPicker.isEnabled=true
                binding.minutePicker.isEnabled=true
                binding.secondPicker.isEnabled=true
                binding.startStopButton.setText(R.string.start)
            } else {
                val hour = binding.hourPicker.currentSelected
                val min = binding.minutePicker.currentSelected
                val second = binding.secondPicker.currentSelected
                // Turns wheel positions back into seconds, e.g. 1, 2, 5 gives 3600 + 120 + 5 =
                // 3725.
                val totalSecond = hour * 3600 + min * 60 + second
                DeviceBounded.setTimerSlot(proSelect, totalSecond)
                binding.hourPicker.isEnabled=false
                binding.minutePicker.isEnabled=false
                binding.secondPicker.isEnabled=false
                binding.startStopButton.setText(R.string.stop)
            }
        }
        binding.clearButton.setOnClickListener {
            // Clearing also leaves the screen, with the same listener cleanup as the back button.
            DeviceBounded.clearTimerSlot(proSelect)
            main!!.removeTimerRunListener("ClockFragment")
            findNavController().navigate(R.id.clock_go_back)
        }
        // Shows the current device's saved state straight away; if there is no current device,
        // nothing is refreshed.
        DeviceBounded.getCurrentDevice()?.apply {
            refreshSelected(this)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentClockBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onDestroyView() {
        // Unregisters so the listener, which reads binding, is not called after the view is gone.
        main!!.removeTimerRunListener("ClockFragment")
        super.onDestroyView()
    }
}
