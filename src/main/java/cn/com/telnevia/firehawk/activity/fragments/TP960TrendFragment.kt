/*
 * Shows one probe channel's temperature trend: a line chart, current, target and second
 * temperatures, elapsed trend time, meat icon, name, doneness label and an editable note.
 * onViewCreated calls initViews, which reads the channel from the arguments and registers two
 * listeners. One is a device listener under the key "Trend", which re-runs topRefresh. The other
 * is a trend listener on TempHistoryUtil, which reloads the chart data; both do nothing while
 * isHistory is true. Leaving through the back button or system back saves the note and clears the
 * selection before navigating back with the channel. onDestroy removes the device listener.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.graphics.Paint
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.chart.TemperatureLineChart
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.data.TempHistoryUtil
import cn.com.telnevia.firehawk.databinding.FragmentTp960TrendBinding
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.myutils.ImageStore
import cn.com.telnevia.firehawk.myutils.OtherUtils
import cn.com.telnevia.firehawk.myutils.TempConverter
import com.github.mikephil.charting.components.Description
import listener.DeviceChangeListener
import cn.com.telnevia.firehawk.sql.data.DeviceData
import history.HistoryData
import java.text.DecimalFormat

/**
 *温漂趋势数据
 *Device Trend
 */
class TP960TrendFragment : Fragment() {
    private var _binding: FragmentTp960TrendBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
    /**
     * The history arrays are indexed at proSelect * 2 for the first value of this channel and
     * proSelect * 2 + 1 for the second.
     */
    private var proSelect = 0 //指定需要显示的通道号
    private var isHistory = false //是否显示历史数据
    private var mpLineChart: TemperatureLineChart? = null //显示数据的容器
    /**
     * Column-wise copy of the history, where entry i holds the i-th value of every history row, in
     * row order.
     */
    private var oneProTempData: Array<ArrayList<Double>> = arrayOf() //当前通道的历史数据
    private var deviceCount = 1 //当前设备的通道数

    //格式化分钟，固定是两位数
    private val decimalFormat = DecimalFormat("00")

    //数据修改通知
    private val trendChangeListener = object : TempHistoryUtil.TrendListener {
        override fun trendChange() {
            // Trend updates are ignored while isHistory is set, so the chart keeps what it last
            // showed.
            if (!isHistory) {
                //有数据修改，这里需要再次读取数据
                oneProTempData = arrayOf(ArrayList<Double>(), ArrayList<Double>())
                getAllProTempData()
            }
        }
    }

    fun initViews() {
        //拿到指定通道号
        val bundle = arguments
        if (bundle != null) {
            // A missing argument falls back to channel 0.
            proSelect = bundle.getInt("proSelect", 0)
            AppLogger.debug("initViews", "proSelect:$proSelect")
        }
        // The cast throws if the fragment is not attached to a MainActivity.
        val mainActivity = activity as MainActivity
        //设置标题颜色
        mainActivity.changeTitleColorToRed()
        //监听设备切换
        mainActivity.setDeviceStateListener("Trend", changeListener)

        //趋势图相关
        val description = Description()
        description.setText("")
        description.setTextAlign(Paint.Align.CENTER)
        description.setTextSize(16f)
        description.setPosition(200f, 150f)
        description.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                android.R.color.holo_blue_bright
            )
        )
        binding.chart1.setDescription(description)
        mpLineChart = TemperatureLineChart(binding.chart1, proSelect)

        //当前设备的通道数
        val device = DeviceBounded.getCurrentDevice()
        // The `!!` throws when there is no current device, and probeCount decides how many columns
        // getAllProTempData allocates.
        deviceCount = device!!.probeCount
        oneProTempData = arrayOf(ArrayList<Double>(), ArrayList<Double>())

        val historyNote = TempHistoryUtil.getHistoryByProIndex(proSelect)
        //设置Note
        val note = historyNote.note
        // The counter is written only for a non-empty stored note; otherwise the text watcher
        // updates it once the user types.
        if (note.length > 0) {
            binding.noteEdit.setText(note)
            binding.noteCount.text = "${note.length}/200"
        }

        //点击内容，避免穿透
        binding.root.setOnClickListener {

        }

        binding.backButton.setOnClickListener {
            val b = Bundle()
            b.putInt("proSelect", proSelect)
            // The note is saved before clearSelected runs, so it is attached to the selection that
            // is about to be cleared.
            TempHistoryUtil.addNoteToSelected(binding.noteEdit.text.toString())
            TempHistoryUtil.clearSelected()
            this@TP960TrendFragment.findNavController()
                .navigate(R.id.tp960_trend_go_back, b)
        }

        //处理返回键
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val b = Bundle()
                    b.putInt("proSelect", proSelect)
                    // System back saves the note by channel index rather than through the
                    // selection, then clears the selection in the same order.
                    TempHistoryUtil.addNoteAt(binding.noteEdit.text.toString(), proSelect)
                    TempHistoryUtil.clearSelected()
                    this@TP960TrendFragment.findNavController()
                        .navigate(R.id.tp960_trend_go_back, b)
                }
            })

        binding.shareButton.setOnClickListener {
            //分享
            OtherUtils.share(mainActivity)
        }

        //设置字体
        val typeface =
            Typeface.createFromAsset(binding.root.context.assets, "fonts/DS-DIGI-1.ttf")
        binding.topTemp.typeface = typeface
        binding.targetTemp.typeface = typeface
        binding.secondTemp.typeface = typeface
        binding.trendTime.typeface = typeface
        binding.topTempUnit.typeface = typeface
        binding.targetTempUnit.typeface = typeface
        binding.secondTempUnit.typeface = typeface
        val currentDevice = DeviceBounded.getCurrentDevice()
        if (currentDevice != null) {
            val deviceDesc = DeviceBounded.getDeviceName(
                binding.root.context,
                currentDevice
            )
            binding.deviceName.text = OtherUtils.formatName(deviceDesc)
        }
        //监听趋势数据变化
        TempHistoryUtil.setTrendListener(trendChangeListener)
        //note 输入相关
        binding.noteEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // The count only displays the length against 200; this watcher does not limit the
                // input, and a null Editable shows "null/200".
                binding.noteCount.text = "${editable?.length}/200"
            }
        })

        //读取当前通道的历史数据
        getAllProTempData()
        //刷新顶部更新
        topRefresh()
    }

    private val changeListener: DeviceChangeListener = object : DeviceChangeListener {
        // Changes to other devices are ignored; only a change of the current device refreshes the
        // panel.
        override fun deviceChange(changedDevice: DeviceData) {}
        override fun curDeviceChange(changedDevice: DeviceData) {
            if (!isHistory) {
                //还是要顶部刷新才行，不然通道变了当前显示都没变
                topRefresh()
            }
        }
    }

    //获取顶部UI各显示状态
    private fun topRefresh() {
        val setting = SettingDataUtil.getSetting()
        val historyData = TempHistoryUtil.getHistoryByProIndex(proSelect)
        //设置温度显示 单位
        val firStr = TempConverter.formatTempString(
            historyData.targetTemp[proSelect * 2],
            setting.isCelsius
        )
        val firTemp = historyData.temps[proSelect * 2] //这是摄氏度
        val secTemp = historyData.temps[proSelect * 2 + 1]
        val proLen = historyData.history.size
        //Trend Time 显示时分
        var h = 0 //时(小时)
        var m: String = "" //分钟
        // The creation time in milliseconds is compared with a fixed cutoff. Newer histories count
        // 360 rows per hour and older ones 60, so 1000 rows read 2H:46M when newer (1000 / 360 =
        // 2, 1000 % 360 = 280, 280 / 6 = 46) and 16H:40M when older.
        if (historyData.createdAt.time > 1681197900000L) {
            h = proLen / 360
            m = decimalFormat.format(proLen % 360 / 6)
        } else {
            h = proLen / 60
            m = decimalFormat.format(proLen % 60)
        }
        //Trend Time
        binding.trendTime.text = "$h" + "H:" + m + "M"

        //肉类图标
        val meatIndex: Int = historyData.modes[proSelect * 2]
        // Indices below 10 are built-in drawables; from 10 upward a stored image named "meat" +
        // (meatIndex - 9) is loaded, so 10 reads "meat1". A missing image falls back to meat9.
        if (meatIndex < 10) {
            binding.meatImage.setImageDrawable(setting.meatIcons[meatIndex])
        } else {
            val imageName = "meat" + (meatIndex - 9)
            val uri: Uri? = ImageStore.getCroppedPhotoUri(binding.root.context, imageName)
            if (uri != null) {
                try {
                    val activity = this.activity as MainActivity
                    // `use` closes the stream. If decodeStream returns null, the image is cleared,
                    // and if an exception is thrown it is printed and the previous image stays.
                    val bitmap = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    binding.meatImage.setImageBitmap(bitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                binding.meatImage.setImageResource(R.mipmap.meat9)
            }
        }

        //Meat Name
        val meatName =
            if (historyData.names[proSelect * 2].length > 0
                && historyData.names[proSelect * 2] != "--"
            ) {
                historyData.names[proSelect * 2]
            } else {
                getString(R.string.no_preset)
            }
        binding.meatName.text = meatName

        //显示状态
        var status: Int = historyData.levels[proSelect * 2]
        // A negative level hides the doneness label but keeps its space, since it uses INVISIBLE
        // rather than GONE.
        if (status >= 0) {
            //显示Rate
            binding.rareState.visibility = View.VISIBLE
            // For meat index 6 the doneness names are read two places further on, so level 1 shows
            // donenessNames[3].
            if (meatIndex == 6) {
                status = status + 2
            }
            val stateDesc = setting.donenessNames[status]
            binding.rareState.text = stateDesc
        } else {
            //不用显示Rate
            binding.rareState.visibility = View.INVISIBLE
        }
        //top meat 需要转换单位，无效温度显示 --
        val topTempText = if (firTemp > -300) {
            TempConverter.formatTemp(firTemp, setting.isCelsius)
        } else {
            "--"
        }
        binding.topTemp.text = topTempText
        binding.topTempHint.visibility = View.GONE
        //底部显示
        binding.secondTemp.text = TempConverter.formatTemp(secTemp, setting.isCelsius)
        binding.targetTemp.text = firStr
        //底部温度单位同步处理
        val prePostfix = if (setting.isCelsius) "C" else "F"
        binding.topTempUnit.text = prePostfix
        binding.targetTempUnit.text = prePostfix
        binding.secondTempUnit.text = prePostfix
    }

    //获取当前通道的历史温度数据并刷新趋势图
    private fun getAllProTempData() {
        //取第一和第二列交给趋势图
        val historyData: HistoryData = TempHistoryUtil.getHistoryByProIndex(proSelect)
        //先把之前缓存的数组清空
        oneProTempData = arrayOf(ArrayList<Double>(), ArrayList<Double>())
        // The cache was just reset to empty, so this is true whenever the history has any rows. An
        // empty history leaves the chart as it was.
        if (oneProTempData[0].size < historyData.history.size) {
            //若原始的数据比较多了，则表示要更新了
            oneProTempData = Array(2 * deviceCount) { ArrayList<Double>() }
            for (item in historyData.history) {
                for (i in item.indices) {
                    oneProTempData[i].add(item[i])
                }
            }
            // Only the first two columns reach the chart, together with the creation time and the
            // current unit setting.
            mpLineChart?.refreshData(
                oneProTempData[0],
                oneProTempData[1],
                historyData.createdAt,
                SettingDataUtil.getSetting().isCelsius
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = FragmentTp960TrendBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.initViews()
    }

    // the device listener registered in initViews goes with the screen, as on the probe pages
    override fun onDestroy() {
        (activity as? MainActivity)?.removeDeviceStateListener("Trend")
        super.onDestroy()
    }
}
