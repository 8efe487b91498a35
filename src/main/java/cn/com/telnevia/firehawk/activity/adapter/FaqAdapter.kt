/*
 * Shows a FAQ list in a RecyclerView, one row per question with its answer at the same index. Rows
 * at fixed positions get a section title from four string resources, and the last row shows two
 * closing views. Row 17's answer has three two-character markers replaced by images.
 */
package cn.com.telnevia.firehawk.activity.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import cn.com.telnevia.firehawk.R

/**
 * Both lists are copied, so later changes to the caller's lists don't reach the adapter; the row
 * count comes from the questions, so the answers must have at least as many entries.
 */
class FaqAdapter(
    private val context: Context,
    problemsStr: List<String>?,
    answersStr: List<String>?
) : RecyclerView.Adapter<FaqAdapter.ViewHolder>() {
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indexView: TextView
        val problemView: TextView
        val answerView: AppCompatTextView
        val titleView: TextView
        val endView1: TextView
        val endView2: TextView

        init {
            titleView = itemView.findViewById(R.id.tv_title)
            indexView = itemView.findViewById(R.id.tv_faq_index)
            problemView = itemView.findViewById(R.id.tv_faq_problem)
            answerView = itemView.findViewById(R.id.tv_faq_ans)
            endView1 = itemView.findViewById(R.id.tv_end1)
            endView2 = itemView.findViewById(R.id.tv_end2)
        }
    }

    private val problemList = ArrayList<String>()
    private val answerList = ArrayList<String>()
    private val titleList: ArrayList<String>

    init {
        // A null list fails here with a NullPointerException while the adapter is being built.
        problemList.addAll(problemsStr!!)
        answerList.addAll(answersStr!!)
        titleList = arrayListOf(
            context.getString(R.string.faqs_title1),
            context.getString(R.string.faqs_title2),
            context.getString(R.string.faqs_title3),
            context.getString(R.string.faqs_title4)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.faq_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val index = (1 + position).toString()
        holder.indexView.text = index
        // The three markers "**", "##" and "!!" are found by splitting the answer. The length of
        // the first piece is where the marker first starts, and each image span covers those two
        // characters. For "Tap ** now", the split gives "Tap ", so the span runs from 4 to 6.
        if (position == 17) {
            try {
                val startImageSpan = ImageSpan(context, R.mipmap.grap_stop)
                val stopImageSpan = ImageSpan(context, R.mipmap.grap_start)
                val holdImageSpan = ImageSpan(context, R.mipmap.grap_start)
                val answerStr = answerList[position]

                // If a marker is absent, the first piece is the whole string. The span end then
                // passes the text length, setSpan throws, and the catch below only prints the
                // stack trace.
                val startIndex = answerStr.split("**")[0].length
                val stopIndex = answerStr.split("##")[0].length
                val holdIndex = answerStr.split("!!")[0].length

                val answerStringBuilder = SpannableStringBuilder(answerStr)
                answerStringBuilder.setSpan(
                    startImageSpan,
                    startIndex,
                    startIndex + 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                answerStringBuilder.setSpan(
                    stopImageSpan,
                    stopIndex,
                    stopIndex + 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                answerStringBuilder.setSpan(
                    holdImageSpan,
                    holdIndex,
                    holdIndex + 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                holder.answerView.text = answerStringBuilder
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            holder.answerView.text = answerList[position]
        }
        holder.problemView.text = problemList[position]

        // The title view is shown only at positions 0, 10, 12 and 15, which take titles 1 to 4 in
        // order. Every other row sets it GONE, because a recycled holder may still show a title
        // from an earlier row.
        when (position) {
            0 -> {
                holder.titleView.text = titleList[0]
                holder.titleView.visibility = View.VISIBLE
            }

            10 -> {
                holder.titleView.text = titleList[1]
                holder.titleView.visibility = View.VISIBLE
            }

            12 -> {
                holder.titleView.text = titleList[2]
                holder.titleView.visibility = View.VISIBLE
            }

            15 -> {
                holder.titleView.text = titleList[3]
                holder.titleView.visibility = View.VISIBLE
            }

            else -> {
                holder.titleView.visibility = View.GONE
            }
        }

        // The closing views appear only on the final row and are hidden everywhere else for the
        // same recycling reason.
        if (position == problemList.size - 1) {
            holder.endView1.visibility = View.VISIBLE
            holder.endView2.visibility = View.VISIBLE
        } else {
            holder.endView1.visibility = View.GONE
            holder.endView2.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = problemList.size
}
