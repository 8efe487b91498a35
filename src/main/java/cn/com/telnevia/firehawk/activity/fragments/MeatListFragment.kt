/*
 * Lets the user pick a meat for one probe, plus a doneness level for beef, lamb, pork and veal,
 * then writes that choice to the bound device and syncs it to the main activity's model. The
 * arguments give the probe and its current meat. initViews loads the saved doneness values, builds
 * the meat list adapter and wires the buttons. Tapping a doneness meat reaches rareSelectListener,
 * which opens a wheel dialog whose stops and temperatures come from saved settings. The per-meat
 * doneness fields are working state: confirming a dialog saves them to settings, and cancelling
 * reloads them through rareInit.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.activity.adapter.MeatAdapter
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.databinding.FragmentMeatListBinding
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.myutils.TempConverter

import listener.MeatRareSelectListener

import wheel.MeatWheelAdapter

class MeatListFragment : Fragment() {

    private var _binding: FragmentMeatListBinding? = null

    private lateinit var main: MainActivity

    /**
     * Probe index from the arguments; that probe's device and model slot is proSelect * 2.
     */
    private var proSelect = 0
    /**
     * Meat selected when the screen opened, used to seed the doneness state and wheel.
     */
    var firstSelect = 0
    /**
     * Doneness last shown on the wheel, which btnRareConfirm hands to the adapter; for pork it is
     * an offset into pork's three stops.
     */
    var rareSelect = 2

    /**
     * Working doneness per meat, kept in meatRanges order (beef, lamb, pork, veal); rareInit
     * replaces these defaults before use. Beef, lamb and veal hold 0 to 4 on the five-stop list;
     * pork holds 0 to 2, so pork's 0 is medium.
     */
    private var beefRare = 2
    private var porkRare = 0
    private var vealRare = 2
    private var lambRare = 2

    /**
     * Meat chosen on this screen; 0 means none, and confirming with 0 clears the probe.
     */
    private var meatsSelect = 0

    private var meatAdapter: MeatAdapter? = null
    private var othersAdapter: MeatWheelAdapter? = null
    private var porkAdapter: MeatWheelAdapter? = null

    /**
     * Meat indices with doneness levels (beef, lamb, pork, veal), in the same order as meatRanges
     * slots 0 to 3.
     */
    val meatIndexList = arrayOf(1,5,6,9)

    // Only valid after onCreateView.
    private val binding get() = _binding!!

    private fun initViews(){
        arguments?.let {
            proSelect = it.getInt("proSelect")
            meatsSelect = it.getInt("meatSelect")
        }

        // Requires the host to be MainActivity, since the cast throws otherwise.
        main = activity as MainActivity

        // Loads the saved values before any dialog can read or save them, and before the current
        // probe's own doneness is seeded over them below.
        rareInit()
        // Runs only when a device is current; otherwise the list gets no adapter and nothing is
        // seeded.
        DeviceBounded.getCurrentDevice()?.run {
            firstSelect = meatsSelect
            meatAdapter = MeatAdapter(
                main,
                meatsSelect,
                meatRareIndex[proSelect * 2], rareSelectListener
            )
            // Seeds the doneness state and wheel position from the device's stored value for this
            // probe, which sits in its slot proSelect * 2. Pork stores its offset into its three
            // stops, and checkCurMeatRare takes the full-list index, two further on.
            checkCurMeatRare(firstSelect, meatRareIndex[proSelect * 2] + if (firstSelect == 6) 2 else 0)
            binding.rvMeats.adapter = meatAdapter
        }
        main.changeTitleColorToRed()

        // The none check starts checked only when no meat was chosen on arrival.
        binding.ivNoneCheck.setBackgroundResource(
            if(meatsSelect == 0) R.mipmap.m_check
            else R.mipmap.m_uncheck
        )
        // Choosing none resets the selection and the list highlight, but nothing is saved until
        // btnConfirm.
        binding.layoutNone.setOnClickListener {
            meatsSelect = 0
            binding.ivNoneCheck.setBackgroundResource(R.mipmap.m_check)
            meatAdapter?.clearCurrentMeat()
        }
        // The empty listener makes the root clickable, so taps on blank space stop here.
        binding.root.setOnClickListener {}
        // Back navigates out and consumes the event; other keys return false and keep their
        // default handling.
        binding.root.setOnKeyListener { _, keyCode, event ->
            var isHandled = false
            when(keyCode){
                KeyEvent.KEYCODE_BACK ->{
                    findNavController().navigate(R.id.meatList_go_back)
                    isHandled = true
                }
            }

            return@setOnKeyListener isHandled
        }
        // Doneness meats open the doneness temperature editor and other meats the plain one; with
        // no meat chosen, the button only closes the menu.
        binding.btnEdit.setOnClickListener {
            binding.layoutAddMenu.visibility = View.GONE

            val bundle = Bundle()
            bundle.putInt("proSelect",proSelect)
            bundle.putInt("meatSelect",meatsSelect)
            if(meatsSelect != 0){
                if(meatsSelect == 1 || meatsSelect == 5 || meatsSelect == 6 || meatsSelect == 9){
                    findNavController().navigate(R.id.edit_rare_temp, bundle)
                }else{
                    findNavController().navigate(R.id.edit_temp, bundle)
                }
            }
        }
        binding.btnBack.setOnClickListener { findNavController().navigate(R.id.meatList_go_back) }
        // Reloads the saved values, which drops any doneness picked while the dialog was open.
        binding.btnRareCancel.setOnClickListener {
            rareInit()
            binding.layoutRareDialog.visibility = View.GONE
        }
        binding.btnRareConfirm.setOnClickListener {
            // Saves all four values together in beef, lamb, pork, veal order, then shows the
            // chosen doneness in the list.
            SettingDataUtil.getSetting().meatRanges = arrayListOf(beefRare, lambRare, porkRare, vealRare)
            meatAdapter?.updateRareIndex(meatsSelect, rareSelect)
            binding.ivNoneCheck.setBackgroundResource(R.mipmap.m_uncheck)
            binding.layoutRareDialog.visibility = View.GONE
        }
        // These buttons pass full-list positions 0 to 4; checkCurMeatRare stores the value for the
        // selected meat and moves the wheel.
        binding.btnRare.setOnClickListener { checkCurMeatRare(meatsSelect,0) }
        binding.btnMediumRare.setOnClickListener { checkCurMeatRare(meatsSelect,1) }
        binding.btnMedium.setOnClickListener { checkCurMeatRare(meatsSelect,2) }
        binding.btnMediumWell.setOnClickListener { checkCurMeatRare(meatsSelect,3) }
        binding.btnWellDone.setOnClickListener { checkCurMeatRare(meatsSelect,4) }

        // The wheel position is stored as it is, because for pork it is already the offset into
        // pork's stops. Example: pork on its second stop gives porkRare 1, so meatRanges becomes
        // [beef, lamb, 1, veal].
        binding.btnWheelConfirm.setOnClickListener {
            when(meatsSelect){
                1 -> beefRare = binding.wvRare.currentItem
                5 -> lambRare = binding.wvRare.currentItem
                6 -> porkRare = binding.wvRare.currentItem
                9 -> vealRare = binding.wvRare.currentItem
            }

            SettingDataUtil.getSetting().meatRanges = arrayListOf(beefRare, lambRare, porkRare, vealRare)
            meatAdapter?.updateRareIndex(meatsSelect, binding.wvRare.currentItem)
            binding.ivNoneCheck.setBackgroundResource(R.mipmap.m_uncheck)
            binding.layoutWheelDialog.visibility = View.GONE
        }
        binding.btnWheelCancel.setOnClickListener {
            rareInit()
            binding.layoutWheelDialog.visibility = View.GONE
        }

        binding.btnAddMenu.setOnClickListener { binding.layoutAddMenu.visibility = View.VISIBLE }
        binding.layoutAddMenu.setOnClickListener {  }
        binding.btnAddMenuClose.setOnClickListener { binding.layoutAddMenu.visibility = View.GONE }
        // Both create actions pass only the probe, not the current meat.
        binding.btnCreateTarget.setOnClickListener {
            binding.layoutAddMenu.visibility = View.GONE

            val bundle = Bundle()
            bundle.putInt("proSelect",proSelect)
            findNavController().navigate(R.id.create_target, bundle)
        }
        binding.btnCreateRange.setOnClickListener {
            binding.layoutAddMenu.visibility = View.GONE

            val bundle = Bundle()
            bundle.putInt("proSelect",proSelect)
            findNavController().navigate(R.id.create_range, bundle)
        }
        // Resets the probe's item to no meat, doneness -1 and placeholder name and temperature,
        // syncs it to the probe's slot, then leaves.
        binding.btnClear.setOnClickListener {
            DeviceBounded.updateItemField(proSelect,0,-1, "--", "--").also {
                main.mainModel.syncTempSetting(2*proSelect,it!!)
            }

            findNavController().navigate(R.id.meatList_go_back)
        }
        binding.btnConfirm.setOnClickListener {

            if(meatsSelect == 0){
                DeviceBounded.updateItemField(proSelect,0,-1, "--", "--")!!.also {
                    main.mainModel.syncTempSetting(2*proSelect,it)
                }
            }else{
                // Meats without doneness levels store -1; the name and temperature come from
                // settings at the meat's index.
                val rare = when(meatsSelect){
                    1 -> beefRare
                    5 -> lambRare
                    6 -> porkRare
                    9 -> vealRare
                    else -> -1
                }
                DeviceBounded.updateItemField(
                    proSelect,
                    meatsSelect,
                    rare,
                    SettingDataUtil.getSetting().meatNames[meatsSelect],
                    SettingDataUtil.getSetting().meatTemps[meatsSelect]
                )!!.also {
                    main.mainModel.syncTempSetting(2*proSelect,it)
                    // Also resets the pre-temperature alarm for the probe's slot after the new
                    // target is synced.
                    main.mainModel.clearPreTempAlarmAt(proSelect * 2)
                }
            }

            // With auto-connect on, goes to the attention screen instead of back.
            if(SettingDataUtil.getSetting().isAutoConnect){
                findNavController().navigate(R.id.meatList_go_attention)
            }else findNavController().navigate(R.id.meatList_go_back)
        }
    }

    /**
     * Passed to MeatAdapter; receives the tapped meat, whether the tap asks for doneness, and
     * whether it was the add entry.
     */
    private val rareSelectListener = object : MeatRareSelectListener{
        override fun meatRareSelect(meatIndex: Int, rare: Boolean, add: Boolean) {
            AppLogger.debug("meatRareSelect", "meatIndex:$meatIndex  rare:+$rare   add:$add")
            if(add){
                val bundle = Bundle()
                bundle.putInt("proSelect",proSelect)
                findNavController().navigate(R.id.create_target, bundle)
            }else{
                meatsSelect = meatIndex
                // A plain selection, or a meat without doneness levels, only marks the meat and
                // unchecks none; no dialog opens.
                if(!rare || meatIndex !in meatIndexList) {
                    meatsSelect = meatIndex
                    binding.ivNoneCheck.setBackgroundResource(R.mipmap.m_uncheck)
                    return
                }
                // Pork gets a three-stop wheel starting at medium; meatTemps[6] must hold at least
                // three underscore-separated numbers, each shown in the current unit.
                if(meatIndex == 6){
                    val split = SettingDataUtil.getSetting().meatTemps[6].split("_")
                    val a = TempConverter.formatTemp(split[0].toDouble(), SettingDataUtil.getSetting().isCelsius)
                    val b = TempConverter.formatTemp(split[1].toDouble(), SettingDataUtil.getSetting().isCelsius)
                    val c = TempConverter.formatTemp(split[2].toDouble(), SettingDataUtil.getSetting().isCelsius)
                    val donenessNames = arrayOf(
                        getString(R.string.medium),getString(R.string.m_well),getString(R.string.well_done)
                    )
                    val donenessTemps = arrayOf(a,b,c)

                    // The wheel is shared between pork's three stops and the other meats' five, so
                    // its adapter is rebuilt on each opening.
                    porkAdapter = MeatWheelAdapter(binding.root.context,donenessNames,donenessTemps)
                    porkAdapter?.setTextSize(14)
                    porkAdapter?.setTextColor(binding.root.context.getColor(R.color.black))

                    binding.wvRare.setViewAdapter(porkAdapter)

                    porkRareUIRefresh(porkRare)
                    binding.layoutWheelDialog.visibility = View.VISIBLE
                }else {

                    // Other doneness meats need five underscore-separated numbers, one per stop
                    // from rare to well done.
                    val split = SettingDataUtil.getSetting().meatTemps[meatIndex].split("_")
                    val a = TempConverter.formatTemp(split[0].toDouble(), SettingDataUtil.getSetting().isCelsius)
                    val b = TempConverter.formatTemp(split[1].toDouble(), SettingDataUtil.getSetting().isCelsius)
                    val c = TempConverter.formatTemp(split[2].toDouble(), SettingDataUtil.getSetting().isCelsius)
                    val d = TempConverter.formatTemp(split[3].toDouble(), SettingDataUtil.getSetting().isCelsius)
                    val e = TempConverter.formatTemp(split[4].toDouble(), SettingDataUtil.getSetting().isCelsius)
                    val donenessNames = arrayOf(
                        getString(R.string.n_rare),getString(R.string.m_rare),getString(R.string.medium),
                        getString(R.string.m_well),getString(R.string.well_done)
                    )
                    val donenessTemps = arrayOf(a,b,c,d,e)

                    othersAdapter = MeatWheelAdapter(binding.root.context,donenessNames,donenessTemps)
                    othersAdapter?.setTextSize(14)
                    othersAdapter?.setTextColor(binding.root.context.getColor(R.color.black))
                    binding.wvRare.setViewAdapter(othersAdapter)
                    // Moves the wheel to the meat's working doneness; only 1, 5 and 9 reach here,
                    // because 6 took the branch above.
                    when(meatIndex){
                        1 -> otherRareUIRefresh(beefRare)
                        5 -> otherRareUIRefresh(lambRare)
                        9 -> otherRareUIRefresh(vealRare)
                    }

                    binding.layoutWheelDialog.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Stores a full-list doneness position for the given meat and moves the wheel; pork converts
     * it to an offset, so index 4 (well done) gives porkRare 2. Meats outside 1, 5, 6 and 9 change
     * no field but still move the wheel.
     */
    private fun checkCurMeatRare(meatIndex: Int, index: Int){

        when(meatIndex){
            1 -> {
                beefRare = index
            }
            5 -> {
                lambRare = index
            }
            6 -> {
                // Pork's choices start at medium, two steps into the full list
                porkRare = index - 2
            }
            9 -> {
                vealRare = index
            }
        }

        if(meatIndex == 6)
            porkRareUIRefresh(porkRare)
        else
            otherRareUIRefresh(index)
    }

    /**
     * Keeps rareSelect and the wheel in step; porkRareUIRefresh does the same, and only its
     * callers differ.
     */
    private fun otherRareUIRefresh(rare: Int){
        rareSelect = rare
        binding.wvRare.currentItem = rare
    }

    private fun porkRareUIRefresh(rare: Int){
        rareSelect = rare
        binding.wvRare.currentItem = rare
    }

    /**
     * Copies meatRanges slots 0 to 3 into beef, lamb, pork and veal, so the list must hold at
     * least four values.
     */
    private fun rareInit(){
        beefRare = SettingDataUtil.getSetting().meatRanges[0]
        lambRare = SettingDataUtil.getSetting().meatRanges[1]
        porkRare = SettingDataUtil.getSetting().meatRanges[2]
        vealRare = SettingDataUtil.getSetting().meatRanges[3]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        _binding = FragmentMeatListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews runs once the binding exists, because it reads the binding throughout.
        initViews()
    }
}
