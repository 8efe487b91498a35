/*
 * Edits the doneness temperatures stored for one meat, chosen by the meatSelect argument, and
 * writes them back through SettingDataUtil. initViews loads the saved list through
 * TempConverter.splitTemps in the current unit, picks three or five labels to show it and wires
 * the plus, minus, reset, save and back buttons. addTemp and reduceTemp change one entry at a time
 * in place, keeping meatTemps and the tvRare labels in step. Save and back both persist the list,
 * then navigate with proSelect and meatSelect passed along.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.databinding.FragmentEditRareTempBinding
import cn.com.telnevia.firehawk.myutils.TempConverter
import kotlin.properties.Delegates

class EditRareTempFragment : Fragment() {
    /**
     * Both selections are set only from arguments in initViews; reading one before that, or with
     * no arguments, throws because of Delegates.notNull.
     */
    private var proSelect by Delegates.notNull<Int>()
    private var meatSelect by Delegates.notNull<Int>()
    private var isCelsius = false
    /**
     * Entries stay strictly ascending, since each step refuses to meet a neighbour; tvRare[i]
     * shows meatTemps[i].
     */
    private var meatTemps = ArrayList<Int>()
    private var tvRare = arrayOf<TextView>()
    /**
     * Message 0 reruns initViews; Looper.myLooper()!! needs the fragment built on a thread that
     * has a looper.
     */
    private val initHandler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> initViews()
            }
        }
    }

    private fun addTemp(index: Int) {
        var index = index
        // With only three temperatures the buttons 2..4 map to list entries 0..2
        if (meatTemps.size == 3) index -= 2
        // The last entry is capped at the boiling point of the unit. Any other entry must stay
        // below the next one: with [130, 140, 150]℉ a tap on the medium-well plus moves 140 to
        // 141, but 149 stays 149 because 150 would meet its neighbour.
        if (index == meatTemps.size - 1) {
            if (meatTemps[index] + 1 > if (isCelsius) 100 else 212) return
            meatTemps[index]=meatTemps[index]+ 1
            val s = if (isCelsius) meatTemps[index].toString() + "℃" else meatTemps[index].toString() + "℉"
            tvRare[index].text = s
        } else if (meatTemps[index]+ 1 >= meatTemps[index+1]) {
            return
        } else {
            meatTemps[index]=meatTemps[index]+ 1
            val s = if (isCelsius) meatTemps[index].toString() + "℃" else meatTemps[index].toString() + "℉"
            tvRare[index].text = s
        }
    }

    private fun reduceTemp(index: Int) {
        var index = index
        // With only three temperatures the buttons 2..4 map to list entries 0..2
        if (meatTemps.size == 3) index -= 2
        // Mirror of addTemp: the first entry stops at freezing (0℃ or 32℉), and the others must
        // stay above the previous entry.
        if (index == 0) {
            if (meatTemps[index]- 1 < if (isCelsius) 0 else 32) return
            meatTemps[index]=meatTemps[index]- 1
            val s = if (isCelsius) meatTemps[index].toString() + "℃" else meatTemps[index].toString() + "℉"
            tvRare[index].text = s
        } else if (meatTemps[index]- 1 <= meatTemps[index-1]) {
            return
        } else {
            meatTemps[index]=meatTemps[index]- 1
            val s = if (isCelsius) meatTemps[index].toString() + "℃" else meatTemps[index].toString() + "℉"
            tvRare[index].text = s
        }
    }

    private fun resetTemp() {
        meatTemps.clear()
        // Reset loads the default temperatures from getMeatTempDefault, not the saved ones, and
        // nothing is stored until save or back.
        for (item in TempConverter.splitTemps(SettingDataUtil.getMeatTempDefault(meatSelect), isCelsius)) {
            meatTemps.add(item)
        }
        for (i in meatTemps.indices) {
            val s = if (isCelsius) meatTemps[i].toString() + "℃" else meatTemps[i].toString() + "℉"
            tvRare[i].text = s
        }
    }

    private var _binding: FragmentEditRareTempBinding? = null

    /**
     * Throws if used before onCreateView has inflated _binding.
     */
    private val binding get() = _binding!!

    private fun initViews() {
        arguments?.let {
            proSelect = it.getInt("proSelect")
            meatSelect=it.getInt("meatSelect")
        }
        // A click listener that does nothing makes the root consume taps, so they don't fall
        // through to views beneath it.
        binding.root
            .setOnClickListener { }
        isCelsius = SettingDataUtil.getSetting().isCelsius
        binding.tvTitle.text = SettingDataUtil.getSetting().meatNames[meatSelect]
        // a second run on this instance starts the list again, as resetTemp does
        meatTemps.clear()
        for (item in TempConverter.splitTemps(SettingDataUtil.getSetting().meatTemps[meatSelect], isCelsius)) {
            meatTemps.add(item)
        }
        // Fewer than five temperatures hides the rare and medium-rare rows and binds the list to
        // the last three labels, which is why addTemp and reduceTemp subtract 2 from the button
        // index.
        if (meatTemps.size < 5) {
            binding.titleRare.visibility = View.GONE
            binding.titleMRare.visibility = View.GONE
            binding.layoutRare.visibility = View.GONE
            binding.layoutMRare.visibility = View.GONE
            tvRare = arrayOf(binding.tvMedium, binding.tvMWell, binding.tvWellDone)
        } else {
            tvRare = arrayOf(
                binding.tvRare, binding.tvMRare, binding.tvMedium,
                binding.tvMWell, binding.tvWellDone
            )
        }
        for (i in meatTemps.indices) {
            val s = if (isCelsius) meatTemps[i].toString() + "℃" else meatTemps[i].toString() + "℉"
            tvRare[i].text = s
        }
        // Button indices 0..4 run from rare to well done, whatever the list size.
        binding.ivAddRare.setOnClickListener { addTemp(0) }
        binding.ivReduceRare.setOnClickListener { reduceTemp(0) }
        binding.ivAddMRare.setOnClickListener { addTemp(1) }
        binding.ivReduceMRare.setOnClickListener { reduceTemp(1) }
        binding.ivAddMedium.setOnClickListener { addTemp(2) }
        binding.ivReduceMedium.setOnClickListener { reduceTemp(2) }
        binding.ivAddMWell.setOnClickListener { addTemp(3) }
        binding.ivReduceMWell.setOnClickListener { reduceTemp(3) }
        binding.ivAddWellDone.setOnClickListener { addTemp(4) }
        binding.ivReduceWellDone.setOnClickListener { reduceTemp(4) }
        binding.btnReset.setOnClickListener { resetTemp() }
        // Save and back do the same work: store the edited list, then go back with both selections
        // so the previous screen can restore its state.
        binding.btnSave.setOnClickListener {
            SettingDataUtil.updateMeatTemps(meatSelect, meatTemps)

            val bundle = Bundle()
            bundle.putInt("proSelect", proSelect)
            bundle.putInt("meatSelect", meatSelect)
            findNavController().navigate(R.id.edit_rare_go_back, bundle)
        }
        binding.ivBack.setOnClickListener {
            SettingDataUtil.updateMeatTemps(meatSelect, meatTemps)
            val bundle = Bundle()
            bundle.putInt("proSelect", proSelect)
            bundle.putInt("meatSelect", meatSelect)
            findNavController().navigate(R.id.edit_rare_go_back, bundle)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentEditRareTempBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    /**
     * initViews runs each time the view is recreated, so it clears meatTemps before filling it
     * again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }
}
