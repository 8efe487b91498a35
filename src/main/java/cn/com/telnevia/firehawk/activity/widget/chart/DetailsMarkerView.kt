/*
 * Marker that labels a highlighted entry with a clock time, computed as startTime plus an amount
 * derived from the entry's x, and with its y value in degrees. It then keeps itself inside the
 * chart and swaps the arrow image to match the side it lands on. startTime, infoView and arrowView
 * are lateinit, so they must be assigned before the chart refreshes or draws this marker.
 */
package cn.com.telnevia.firehawk.activity.widget.chart

import android.annotation.SuppressLint
import android.widget.ImageView
import android.widget.TextView
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.myutils.AppLogger
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Custom implementation of the MarkerView.
 */
@SuppressLint("ViewConstructor")
class DetailsMarkerView protected constructor() : MarkerView(null, 0) {
    private lateinit var startTime: Date
    private lateinit var infoView: TextView
    private lateinit var arrowView: ImageView


    // runs every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    override fun refreshContent(e: Entry?, highlight: Highlight?) {

        if (e != null) {

            var time: String
            // Past this threshold each x step adds 10 s, otherwise 60 s: x = 30 adds 300 s or 1800
            // s to startTime.
            if (startTime.time > 1681197900000L) {
                time = SimpleDateFormat("HH:mm:ss").format(Date(startTime.time + e.x.toInt() * 10 * 1000))
            }else {
                time = SimpleDateFormat("HH:mm").format(Date(startTime.time + e.x.toInt() * 60 * 1000))
            }

            // y is truncated, not rounded, so 71.8 shows as 71°.
            infoView.text = "$time   ${e.y.toInt()}°"

            AppLogger.debug("refreshContent", "x:${e.x}  wid:${width}")
        }
        super.refreshContent(e, highlight)
    }


    override fun getOffsetForDrawingAtPoint(posX: Float, posY: Float): MPPointF {
        val offset = offset
        offset2.x = offset.x
        offset2.y = offset.y

        val chart = chartView
        var width = width.toFloat()
        var height = height.toFloat()
        // Left overflow moves the marker to 10 px right of the point. Right overflow clamps it to
        // the chart's right edge.
        if (posX + offset2.x < 0) {
            offset2.x = 10f
            arrowView.setImageResource(R.mipmap.right)
        } else {
            if (chart != null && posX + width + offset2.x > chart.width) {
                offset2.x = chart.width - posX - width
            }
            arrowView.setImageResource(R.mipmap.left)
        }

        if (posY + offset2.y < 0) {
            offset2.y = -posY
        } else if (chart != null && posY + height + offset2.y > chart.height) {
            offset2.y = chart.height - posY - height
        }

        return offset2
    }

    /**
     * Places the marker left of the point with a 5 px gap and centres it vertically.
     */
    override fun getOffset(): MPPointF {
        return MPPointF(-(width + 5).toFloat(), (-height / 2).toFloat())
    }
}
