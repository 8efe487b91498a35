/*
 * Binds an untyped list of items to RecyclerView rows inflated from the ProItemBinding layout, one
 * row per list entry.
 */
package cn.com.telnevia.firehawk.activity.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cn.com.telnevia.firehawk.databinding.ProItemBinding
import cn.com.telnevia.firehawk.data.ProItem

/**
 * Items are untyped. Each one is cast to ProItem before use.
 */
class ProAdapter : RecyclerView.Adapter<ProAdapter.ViewHolder>() {
    /**
     * This lateinit list must be assigned first; calling getItemCount before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var proDataList: ArrayList<*>

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val proItem = proDataList[position];
        proItem as ProItem
        throw NullPointerException()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The row is inflated without attaching, as RecyclerView adds it to the parent itself.
        val binding = ProItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    inner class ViewHolder(private val binding: ProItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int {
        return proDataList.size
    }
}
