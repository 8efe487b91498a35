/*
 * Chart marker that, for a highlighted entry, shows elapsed time plus internal and ambient
 * temperatures from a history record, and places itself beside the point. refreshContent fills the
 * labels. getOffsetForDrawingAtPoint starts from getOffset, keeps the marker inside the chart and
 * shows whichever round image matches the side chosen.
 */
package cn.com.telnevia.firehawk.activity.widget.chart

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.data.TempHistoryUtil
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.myutils.TempConverter
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import history.HistoryData
import java.text.DecimalFormat
import java.util.Date

/**
 * Custom implementation of the MarkerView.
 */
@SuppressLint("ViewConstructor")
class AllLinesMarkerView(
    private val startTime: Date,
    private val proSelect: Int,
    context: Context,
    layoutResource: Int
) : MarkerView(
    context, layoutResource
) {
    private val timeView: TextView
    private val internalView: TextView
    private val ambientView: TextView
    private val leftRoundView: ImageView
    private val rightRoundView: ImageView

    // constructor
    init {
        timeView = findViewById(R.id.tv_time)
        internalView = findViewById(R.id.tv_internal)
        ambientView = findViewById(R.id.tv_ambient)
        leftRoundView = findViewById(R.id.iv_round_left)
        rightRoundView = findViewById(R.id.iv_round_right)
    }

    var decimalFormat = DecimalFormat("00")

    // runs every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @SuppressLint("SetTextI18n")
    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        if (e != null) {
            // x is used directly as the row index into historyData.history, so it must be within
            // that list's range.
            val x = e.x.toInt()
            var historyData: HistoryData
            // While TempHistoryUtil reports loading, the latest history is shown regardless of
            // proSelect, and the !! throws if there is none.
            if(TempHistoryUtil.isLoading) {
                historyData = TempHistoryUtil.getLatestHistory()!!
            }else {
                historyData = TempHistoryUtil.getHistoryByProIndex(proSelect)
            }
            // Past this threshold each x step is 10 s: x = 745 gives 745/360 = 2 H, 745%360/6 = 4
            // M (padded by decimalFormat to "04") and 745%6*10 = 10 s, so the label reads
            // "2H04M10s".
            if (startTime.time > 1681197900000L) {
                timeView.text = context.getString(R.string.time) + " " + x / 360 + "H" + decimalFormat.format(
                    x % 360 / 6
                ) + "M" + x % 6 * 10 + "s"
            } else {
                // Otherwise each x step is one minute: x = 135 gives "2H15M".
                timeView.text = context.getString(R.string.time) + " " + x / 60 + "H" + decimalFormat.format(
                    x % 60
                ) + "M"
            }


            // Column 1 of a history row is ambient and column 0 is internal, and both are
            // formatted in the unit chosen in settings.
            val ambientTemp = historyData.history[x][1]
            val ambient = TempConverter.formatTemp(ambientTemp, SettingDataUtil.getSetting().isCelsius)
            ambientView.text = context.getString(R.string.ambient) + " " + ambient
            val internalTemp = historyData.history[x][0]

            val internal = TempConverter.formatTemp(internalTemp, SettingDataUtil.getSetting().isCelsius)
            internalView.text = context.getString(R.string.internal) + " " + internal

            AppLogger.debug("refreshContent", "x:" + e.x + " index:" + x + "  M:" + x % 60)
        }

        super.refreshContent(e, highlight)
    }

    override fun getOffsetForDrawingAtPoint(posX: Float, posY: Float): MPPointF {
        val offset = offset
        offset2.x = offset.x
        offset2.y = offset.y

        val chart = chartView
        val width = width.toFloat()
        val height = height.toFloat()
        // On left overflow the marker's left edge sits half the left image's width left of the
        // point, and the left image is shown.
        if (posX + offset2.x < 0) {
            offset2.x = leftRoundView.width * -1f / 2
            leftRoundView.visibility = VISIBLE
            rightRoundView.visibility = INVISIBLE

        } else {
            // Right overflow clamps the marker to the chart's right edge. In either branch the
            // marker then shifts right by two thirds of a round image's width.
            if (chart != null && posX + width + offset2.x > chart.width) {
                offset2.x = chart.width - posX - width + rightRoundView.width * 1f * 2 / 3
            } else {
                offset2.x = offset.x + leftRoundView.width * 1f * 2 / 3
            }
            leftRoundView.visibility = INVISIBLE
            rightRoundView.visibility = VISIBLE
        }

        // Vertically the marker is clamped so it stays between the chart's top and bottom edges.
        if (posY + offset2.y < 0) {
            offset2.y = -posY

        } else if (chart != null && posY + height + offset2.y > chart.height) {
            offset2.y = chart.height - posY - height
        }

        return offset2
    }

    /**
     * Places the marker left of the point with a 5 px gap and centres it vertically: width 100 and
     * height 40 give (-105, -20).
     */
    override fun getOffset(): MPPointF {
        return MPPointF(-(width + 5).toFloat(), (-height / 2).toFloat())
    }

}
