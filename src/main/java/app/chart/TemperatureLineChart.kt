/*
 * Wraps an MPAndroidChart LineChart to plot a temperature series in green and an ambient series in
 * red against sample index, with the x axis labeled as elapsed time. The secondary constructor
 * adds a target limit line from stored history after the primary init has set up touch handling,
 * both axes and the value-selected listener. Each refreshData call converts raw readings to
 * display units and rebuilds both data sets and the marker. It also stretches the axes: within
 * refreshData yMax is only raised, keeping 30 degrees above the highest point. The x range depends
 * on the point count and on whether the start time is past a fixed cutoff that switches labels
 * between 1-second and 10-second points.
 */
package app.chart

import android.graphics.Color
import android.graphics.Matrix
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.widget.chart.AllLinesMarkerView
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.data.TempHistoryUtil
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.myutils.TempConverter
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date

class TemperatureLineChart(
    private val chart: LineChart
) :
    OnChartGestureListener,
    OnChartValueSelectedListener {
    /**
     * Point lists reused across refreshData calls; each call clears them and refills them with x
     * equal to the sample index.
     */
    private val dataEntries = ArrayList<Entry>()
    private val ambientEntries = ArrayList<Entry>()
    /**
     * Compared against the cutoff in formatTimeLabel and refreshData to choose 10-second or
     * 1-second spacing, and also handed to the marker.
     */
    private var startTime: Date = Date(System.currentTimeMillis())
    private var isCelsius: Boolean = true
    /**
     * Reading this before the first refreshData call throws, since _dataSet stays null until then.
     */
    private val dataSet: LineDataSet
        get() = this._dataSet!!
    private var _dataSet: LineDataSet? = null
    private val timeFormat = SimpleDateFormat("HH:mm")

    /**
     * Pads each time component to at least two digits, so 5 becomes "05".
     */
    private val valueFormat = DecimalFormat("00")

    /**
     * Upper bound of the x axis in points; it starts at 12 and is recomputed from the data size on
     * each refresh.
     */
    private var labelCount: Int = 12

    /**
     * Left axis ceiling in display units; refreshData raises it but never lowers it, so it keeps
     * the largest ceiling reached across refreshes.
     */
    private var yMax: Float = 100f

    private var maxValue: Float? = null

    // 选择的索引
    private var proSelect: Int=0

    /**
     * Runs after the primary constructor and init, so the left axis is already configured with a 0
     * minimum when the limit line is added.
     */
    constructor(chart: LineChart,proSelect : Int) : this(chart) {
        this.proSelect = proSelect
        // While history is loading, the latest record is used and must be non-null or this throws;
        // otherwise the record for the selected index is used.
        val data = if(TempHistoryUtil.isLoading){
            TempHistoryUtil.getLatestHistory()!!
        }else {
            TempHistoryUtil.getHistoryByProIndex(proSelect)
        }
        // The target string is read at twice the selected index, so the list must hold at least
        // proSelect*2+1 items.
        val targetTemp : String = data.targetTemp[proSelect*2]
        val leftAxis = chart.axisLeft
        AppLogger.debug("MPLineChart","proSelect:$proSelect   targetTemp:$targetTemp")
        val targetParts = targetTemp.split("_")
        if (targetTemp.isNotEmpty()&&targetParts.size==1&&targetParts[0]!="--") {
            val target = targetParts[0].toDouble()
            val limitLine = LimitLine(
                TempConverter.toDisplayTemp(target, SettingDataUtil.getSetting().isCelsius).toFloat(),
                TempConverter.formatTempWithUnit(target, SettingDataUtil.getSetting().isCelsius)
            )
            limitLine.setLineWidth(1f)
            limitLine.setTextSize(15f)
            limitLine.setLineColor(chart.context.getColor(R.color.blue))
            limitLine.setTextColor(chart.context.getColor(R.color.blue))
            leftAxis.addLimitLine(limitLine)
            // Example: if v is 75 and ve is 100, the axis tops out at 100; if v is 120, yMax
            // becomes 150 and the axis uses that.
            val v = TempConverter.toDisplayTemp(target, SettingDataUtil.getSetting().isCelsius).toFloat()
            val ve = TempConverter.toDisplayTemp(100.0, SettingDataUtil.getSetting().isCelsius).toFloat()
            yMax = ve
            if (v >= ve) {
                yMax = v + 30
                leftAxis.setAxisMaximum(yMax)
            } else {
                leftAxis.setAxisMaximum(ve)
            }
        }
    }

    init {

        // Enables dragging, separate x and y pinch zoom, and highlighting by tap or by drag.
        chart.apply {
            setTouchEnabled(true)
            isDragEnabled = true
            isScaleXEnabled = true
            isScaleYEnabled = true

            setHighlightPerDragEnabled(true)
            setHighlightPerTapEnabled(true)
            setAutoScaleMinMaxEnabled(true)

            setOnChartValueSelectedListener(this@TemperatureLineChart)
            legend.setEnabled(false)
        }

        var xAxis: XAxis = chart.xAxis
        xAxis.apply {
            // Starts at 0 with step 1 so labels fall on whole sample indices; the maximum is
            // replaced on each refresh.
            setAxisMinimum(0f)
            setAxisMaximum(labelCount.toFloat())
            setGranularity(1f)
            setLabelCount(5, false)
            setPosition(XAxis.XAxisPosition.BOTTOM)
            setDrawGridLines(false)
            setTextColor(chart.context.getColor(R.color.new_pro_text_color1))
            setValueFormatter { value, axis ->
                formatTimeLabel(value, axis)
            }
        }

        var axisRight: YAxis = chart.axisRight
        // Only the left axis carries temperature labels and the target limit line.
        axisRight.setEnabled(false)

        var leftAxis: YAxis = chart.axisLeft
        leftAxis.apply {
            setDrawGridLines(false)
            setAxisMinimum(0f)
            setGranularity(5f)
            setTextSize(15f)
            setTextColor(chart.context.getColor(R.color.new_pro_text_color1))

            // 设置标签数量
            setLabelCount(4, false)
        }
    }

    private fun formatTimeLabel(value: Float, axis: AxisBase?): String {
        // Start times after this cutoff are treated as 10-second samples, giving 360 points per
        // hour and 6 per minute.
        if (this.startTime.time > 1681197900000L) {
            // 每个点 10 秒
            val hours: Int = value.toInt() / 360
            val minutes: Int = (value.toInt() % 360) / 6
            // Example: value 400 gives 1 hour, (400 % 360) / 6 = 6 minutes and (400 % 6) * 10 = 40
            // seconds, shown as 01:06:40.
            val seconds: Int = (value.toInt() % 6) * 10
            return if (hours > 0) {
                "${valueFormat.format(hours)}:${valueFormat.format(minutes)}:${valueFormat.format(seconds)}"
            } else {
                "${valueFormat.format(minutes)}:${valueFormat.format(seconds)}"
            }
        } else {
            // 每个点 1 秒
            val minutes: Int = value.toInt() / 60
            // Example: value 125 gives 2 minutes and 5 seconds, shown as 02:05; minutes are not
            // wrapped into hours here.
            val seconds: Int = value.toInt() % 60
            return "${valueFormat.format(minutes)}:${valueFormat.format(seconds)}"
        }
    }

    /**
     * These gesture callbacks only log and change no chart state.
     */
    override fun onChartGestureStart(me: MotionEvent?, gesture: ChartTouchListener.ChartGesture?) {
        AppLogger.debug("onChartGestureStart", "---")
    }

    override fun onNothingSelected() {
        AppLogger.debug("onNothingSelected", "---")
    }

    override fun onChartDoubleTapped(me: MotionEvent?) {
        AppLogger.debug("onChartDoubleTapped", "---")
    }

    override fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float) {
        AppLogger.debug("onChartScale", "me:${me}  scaleX:${scaleX}  scaleY:${scaleY}")
    }

    override fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float) {
        AppLogger.debug("onNothingSelected", "me:${me}  dx:${dX}  dy:${dY}")
    }

    override fun onChartFling(
        me1: MotionEvent?,
        me2: MotionEvent?,
        velocityX: Float,
        velocityY: Float,
    ) {
        AppLogger.debug(
            "onChartFling",
            "me1:${me1}  me2:${me2}  velocityX:${velocityX} velocityY:${velocityY}"
        )
    }

    /**
     * Selecting a point only logs; the popup comes from the marker view set in refreshData.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        AppLogger.debug("onValueSelected", "e:${e}    h:${h}")
    }

    override fun onChartSingleTapped(me: MotionEvent?) {
        AppLogger.debug("onChartSingleTapped", "---")
    }

    override fun onChartGestureEnd(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
        AppLogger.debug("onChartGestureEnd", "---")
    }

    override fun onChartLongPressed(me: MotionEvent?) {
        AppLogger.debug("onChartLongPressed", "---")
    }

    /**
     * Both lists are plotted against their own index, and isCelsius picks the display unit for
     * every converted value.
     */
    fun refreshData(data: ArrayList<out Number>, ambientData: ArrayList<out Number>, recordStartTime: Date, isCelsius: Boolean) {
        this.startTime = recordStartTime
        this.isCelsius = isCelsius

        dataEntries.clear()
        ambientEntries.clear()

        // Keeps the ceiling at least the display value of 100.0 in the chosen unit, even when all
        // readings are lower.
        if(this.yMax < TempConverter.toDisplayTemp(100.0, isCelsius).toFloat()){
            this.yMax = TempConverter.toDisplayTemp(100.0, isCelsius).toFloat()
        }

        data.forEachIndexed { index, number ->
            val i = number.toDouble()
            // Readings not above -300.0 are plotted as 0 rather than converted.
            var d : Float = if (i > -300.0) {
                TempConverter.toDisplayTemp(i, isCelsius).toFloat()
            }else{
                0F
            }

            // maxValue tracks the highest converted reading and carries over between calls because
            // nothing resets it.
            this.maxValue?.let {
                if(d>this.maxValue!!){
                    this.maxValue = d
                }
            }?: run {
                this.maxValue = d
            }
           // Example: with yMax 100, a reading of 110 lifts yMax to 140; a later 125 leaves it at
           // 140.
           if(d>=this.yMax) this.yMax = d+ 30
            dataEntries.add(Entry(index.toFloat(), d))
        }

        ambientData.forEachIndexed { index, number ->
            var i = number.toDouble()
            val d = TempConverter.toDisplayTemp(i, isCelsius).toFloat()
            // Ambient values skip the -300.0 check and are always converted, but they lift yMax
            // the same way.
            if(d>=this.yMax) this.yMax = d+ 30
            ambientEntries.add(Entry(index.toFloat(), d))
        }

        val dataSize = data.size

        AppLogger.info("refreshData", "size:${dataEntries.size}")

        if (recordStartTime.time > 1681197900000L) {
            // Example with 10-second spacing: 100 points give an axis maximum of 280, leaving 180
            // empty slots to the right; from 2880 points on the maximum is fixed at 3060.
            labelCount = if (dataSize in 0..66) {
                72
            } else if (dataSize in 67..2879) {
                dataSize + 180
            } else {
                3060
            }
        } else {
            // With 1-second spacing the maximum is 12 up to 11 points, the size plus 30 up to 479
            // points, then 510.
            labelCount = if (dataSize in 0..11) {
                12
            } else {
                if (dataSize in 12..479) {
                    dataSize + 30
                } else {
                    510
                }
            }
        }

        val xAxis = chart.xAxis
        xAxis.setAxisMaximum(labelCount.toFloat())

        val leftAxis: YAxis = chart.axisLeft
        leftAxis.setAxisMaximum(yMax)
        // Replaces the viewport transform with one scaled by 0.8 on x, so any zoom or pan applied
        // before this refresh is dropped.
        val m = Matrix()
        m.postScale(0.8f, 1f)
        AppLogger.info("chartRefresh", "YMax:$yMax")
        chart.viewPortHandler.refresh(m, chart, true)

        // Animates the new data sweeping in over 500 ms on each refresh.
        chart.animateX(500)

        // A new data set wraps the refilled entries on each call; this assignment is what makes
        // the dataSet getter usable.
        _dataSet = LineDataSet(dataEntries, "Temperature")

        dataSet.apply {
            setLineWidth(1.5f)
            val chartColor = Color.rgb(34, 221, 78)
            setColor(chartColor)
            setCircleColor(chartColor)
            setDrawCircles(false)
            setDrawCircleHole(false)
            setDrawValues(false)
            setHighLightColor(ContextCompat.getColor(chart.context, R.color.black))
        }

        // Rebuilt on every refresh so the marker gets the current start time and selected index.
        val markerView = AllLinesMarkerView(this.startTime,proSelect,chart.context, R.layout.item_two_chart_highlight)
        markerView.chartView = chart
        chart.marker = markerView
        // 显示头
        chart.setDrawMarkers(true)

        val ambientDataSet = LineDataSet(ambientEntries,"Ambient Temperature")
        ambientDataSet.apply {
            setLineWidth(1.5f)
            val chartColor = Color.rgb(230, 30, 33)
            setColor(chartColor)
            setCircleColor(chartColor)
            setDrawCircles(false)
            setDrawCircleHole(false)
            setDrawValues(false)
            setHighLightColor(ContextCompat.getColor(chart.context, R.color.black))
        }

        // Temperature is data set 0 and ambient is data set 1 in the chart data.
        val lineData = LineData(
            listOf(dataSet, ambientDataSet)
        )

        chart.data = lineData

        chart.invalidate()
    }
}
