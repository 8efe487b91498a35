/*
 * Shows the shared history list from TempHistoryUtil in a RecyclerView, lets the user mark entries
 * and delete them after confirmation, and navigates to a trend or home destination. Every
 * navigation bundle carries the "proSelect" value read from the fragment arguments. The mark-all
 * button's look follows choseAll, which both the adapter's markPosition callback and the button's
 * own toggle update. After a confirmed delete, or when the list is already empty at setup, message
 * 101 is posted to delayHandler with a 500 ms delay. Handling it resets the mark-all button and
 * pushes TempHistoryUtil.historyList into the adapter again.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.activity.adapter.HistoryListAdapter
import cn.com.telnevia.firehawk.data.TempHistoryUtil
import cn.com.telnevia.firehawk.databinding.FragmentHistoryListBinding

import listener.ConfirmDialogListener

class HistoryListFragment : Fragment() {
    /**
     * Read from the "proSelect" argument and passed on unchanged when navigating; getInt gives 0
     * when the key is absent.
     */
    private var proSelect = 0
    private var choseAll = false
    private var _binding: FragmentHistoryListBinding? = null

    /**
     * Throws NullPointerException if read before onCreateView assigns _binding.
     */
    private val binding get() = _binding!!
    private var historyListAdapter: HistoryListAdapter? = null
    fun initViews() {
        arguments?.let {
            proSelect = it.getInt("proSelect")
        }
        val activity = activity as MainActivity
        activity.changeTitleColorToRed()
        historyListAdapter = HistoryListAdapter(activity, TempHistoryUtil.historyList, proSelect, object : HistoryListAdapter.OnItemClickListener {
            override fun clickPosition(position: Int) {
                // The tapped row is made the latest entry in TempHistoryUtil before navigation
                // starts.
                TempHistoryUtil.setLatestByIndex(position)
                val bundle = Bundle()
                bundle.putInt("proSelect", proSelect)
                findNavController().navigate(R.id.history_go_trend, bundle)
            }

            // The adapter's checked state becomes choseAll and only restyles the button; no marks
            // are changed here.
            override fun markPosition(position: Int, isChecked: Boolean) {
                choseAll = isChecked
                if (choseAll) {
                    binding.btnMarkAll.setBackgroundResource(R.drawable.rt_bg_red)
                    binding.btnMarkAll.setImageResource(R.mipmap.mark)
                } else {
                    binding.btnMarkAll.setBackgroundResource(R.drawable.rt_bg_mark)
                    binding.btnMarkAll.setImageResource(R.color.transparent)
                }
            }
        })
        // An empty listener makes the root clickable, so taps on empty space are consumed here.
        binding.root.setOnClickListener { }
        binding.btnMarkAll.setOnClickListener {
            // The toggle flips choseAll first, then restyles the button and applies markAll or
            // clearMarks; with a null adapter only the button changes.
            choseAll = !choseAll
            if (choseAll) {
                binding.btnMarkAll.setBackgroundResource(R.drawable.rt_bg_red)
                binding.btnMarkAll.setImageResource(R.mipmap.mark)
                historyListAdapter?.markAll()
            } else {
                binding.btnMarkAll.setBackgroundResource(R.drawable.rt_bg_mark)
                binding.btnMarkAll.setImageResource(R.color.transparent)
                historyListAdapter?.clearMarks()
            }
        }
        binding.btnDelete.setOnClickListener { showDeleteDialog() }
        binding.rvHistory.adapter = historyListAdapter
        binding.btnHome.setOnClickListener{
            val bundle = Bundle()
            bundle.putInt("proSelect", proSelect)
            bundle.putBoolean("isHistory", false)
            findNavController().navigate(R.id.history_go_home, bundle)
        }
        // An empty list gets the same delayed reset and reload that follows a deletion.
        if (TempHistoryUtil.historyList.isEmpty()) {
            delayHandler.sendEmptyMessageDelayed(101, 500)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentHistoryListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    fun showDeleteDialog() {
        val activity = activity as MainActivity
        activity.mainModel.showOthersDialog("",binding.root.context.getString(R.string.delete_dialog),false,object:ConfirmDialogListener{
            override fun allowOnClick() {
                // The marked positions go to TempHistoryUtil in one call; the adapter is refreshed
                // 500 ms later by delayHandler.
                TempHistoryUtil.deleteHistoryAt(historyListAdapter!!.getMarkedPositions())
                delayHandler.sendEmptyMessageDelayed(101, 500)
            }
            // Cancelling leaves all marks and the button state as they were.
            override fun refuseOnClick() {
            }
        })
    }

    /**
     * Bound to the looper of the thread that builds the fragment; myLooper()!! throws if that
     * thread has none.
     */
    val delayHandler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Resets the mark-all button and reloads the history list
            if (msg.what == 101) {
                choseAll = false
                binding.btnMarkAll.setBackgroundResource(R.drawable.rt_bg_mark)
                binding.btnMarkAll.setImageResource(R.color.transparent)
                if (null != historyListAdapter) historyListAdapter!!.updateList(
                    TempHistoryUtil.historyList
                )
            }
        }
    }
}
