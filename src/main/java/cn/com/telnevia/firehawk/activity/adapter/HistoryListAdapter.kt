/*
 * Lists saved history records in a RecyclerView in reverse order and tracks a mark flag for each
 * row. The adapter copies the source list, reverses it, and fills markState so that each index in
 * it matches a displayed position. Row taps go to the listener. Taps on the mark button or the
 * index text toggle that row's flag, redraw the button in place and tell the listener whether
 * every row is now marked. clearMarks, markAll and updateList change all flags and redraw the
 * whole list.
 */
package cn.com.telnevia.firehawk.activity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.databinding.ItemHistoryBinding
import cn.com.telnevia.firehawk.myutils.AppLogger
import history.HistoryData
import java.text.DateFormat
import java.text.DecimalFormat

/**
 * selectedProIndex chooses which entry of each record's targetTemp is shown. Index
 * selectedProIndex * 2 is read, so a value of 1 reads element 2.
 */
class HistoryListAdapter(
    private val mainActivity: MainActivity,
    private val sourceList: ArrayList<HistoryData>,
    private val selectedProIndex: Int,
    private val itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<HistoryListAdapter.ViewHolder>() {

    fun clearMarks() {
        for (i in markState.indices) {
            markState[i] = false
        }
        notifyDataSetChanged()
    }

    /**
     * The positions returned are display positions in the reversed list. In a list of 5 records,
     * position 0 is source index 4, so the source index is size - 1 - position.
     */
    fun getMarkedPositions(): ArrayList<Int> {
        val result = ArrayList<Int>()
        for (i in markState.indices) {
            if (markState[i]) {
                result.add(i)
            }
        }
        return result
    }

    /**
     * This replaces the records and clears every mark, then reverses the copy so that it matches
     * the order the constructor uses.
     */
    fun updateList(newList: ArrayList<HistoryData>) {
        historyList.clear()
        historyList.addAll(newList.clone() as Collection<HistoryData>)
        markState.clear()
        for (i in historyList.indices) {
            markState.add(false)
        }
        // 倒序
        historyList.reverse()
        AppLogger.debug("refresh", historyList.size.toString())
        notifyDataSetChanged()
    }

    fun markAll() {
        for (i in markState.indices) {
            markState[i] = true
        }
        notifyDataSetChanged()
    }

    inner class ViewHolder(val binding: ItemHistoryBinding) :
        RecyclerView.ViewHolder(binding.root)

    interface OnItemClickListener {
        fun clickPosition(position: Int)

        fun markPosition(position: Int, isAll: Boolean)
    }

    /**
     * historyList and markState are parallel lists indexed by display position, and every public
     * method here relies on that pairing.
     */
    private val historyList = ArrayList<HistoryData>()
    private val markState = ArrayList<Boolean>()
    private var dateFormat = DateFormat.getDateTimeInstance()
    private var twoDigitFormat: DecimalFormat

    init {
        historyList.clear()
        historyList.addAll(sourceList.clone() as Collection<HistoryData>)
        for (i in historyList.indices) {
            markState.add(false)
        }
        // 倒序
        historyList.reverse()
        twoDigitFormat = DecimalFormat("00")
    }

    private fun onItemClicked(position: Int, view: View) {
        itemClickListener.clickPosition(position)
    }

    /**
     * The flag is toggled and then every flag is scanned, so isAll becomes true only when no row
     * is left unmarked. The button is restyled directly instead of through a rebind.
     */
    private fun onMarkClicked(position: Int, holder: ViewHolder, view: View) {
        val isMark = markState[position]
        markState[position] = !isMark
        val marked = markState[position]

        var isAll = true
        for (mark in markState) {
            if (!mark) {
                isAll = false
                break
            }
        }

        if (marked) {
            holder.binding.markButton.setBackgroundResource(R.drawable.rt_bg_red)
            holder.binding.markButton.setImageResource(R.mipmap.mark)
        } else {
            holder.binding.markButton.setBackgroundResource(R.drawable.rt_bg_mark)
            holder.binding.markButton.setImageResource(R.color.transparent)
        }

        itemClickListener.markPosition(position, isAll)
    }

    /**
     * Tapping the index text toggles the mark exactly as the mark button does, with the same
     * all-marked check and listener call.
     */
    private fun onMarkIndexClicked(position: Int, holder: ViewHolder, view: View) {
        val isMark = markState[position]
        markState[position] = !isMark
        val markStateItem = markState[position]

        var isAll = true
        for (mark in markState) {
            if (!mark) {
                isAll = false
                break
            }
        }

        if (markStateItem) {
            holder.binding.markButton.setBackgroundResource(R.drawable.rt_bg_red)
            holder.binding.markButton.setImageResource(R.mipmap.mark)
        } else {
            holder.binding.markButton.setBackgroundResource(R.drawable.rt_bg_mark)
            holder.binding.markButton.setImageResource(R.color.transparent)
        }
        itemClickListener.markPosition(position, isAll)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = historyList[position]
        holder.binding.dateText.text = dateFormat.format(bean.createdAt)
        holder.binding.indexText.text = (position + 1).toString()
        // The record's position is not shown; the label is position + 1 in the reversed order.
        holder.binding.valueText.text = bean.targetTemp[selectedProIndex * 2]
        // one sample every ten seconds: 360 per hour, 6 per minute
        val duration = bean.history.size
        // The sample count is split into hours and remaining minutes. For 4000 samples, 4000 / 360
        // = 11 hours, and 4000 % 360 = 40, which gives 40 / 6 = 6 minutes. That shows as "11H06M",
        // with partial minutes dropped.
        val durationStr =
            twoDigitFormat.format(duration / 360) + "H" + twoDigitFormat.format(duration % 360 / 6) + "M"
        holder.binding.durationText.text = durationStr
        // Padding with false makes sure markState[position] exists even if a bind arrives for an
        // index past the flags.
        while (markState.size <= position) {
            markState.add(false)
        }
        val markStateItem = markState[position]
        if (markStateItem) {
            holder.binding.markButton.setBackgroundResource(R.drawable.rt_bg_red)
            holder.binding.markButton.setImageResource(R.mipmap.mark)
        } else {
            holder.binding.markButton.setBackgroundResource(R.drawable.rt_bg_mark)
            holder.binding.markButton.setImageResource(R.color.transparent)
        }

        // The listeners capture the position at bind time, so they stay correct only while the
        // list is not changed without a rebind.
        holder.binding.root.setOnClickListener{ view ->
            onItemClicked(
                position,
                view
            )
        }
        holder.binding.markButton.setOnClickListener{view ->
            onMarkClicked(
                position,
                holder,
                view
            )
        }
        holder.binding.indexText.setOnClickListener{ view ->
            onMarkIndexClicked(
                position,
                holder,
                view
            )
        }
    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding =
            ItemHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }
}
