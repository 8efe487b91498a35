/*
 * Shows one saved temperature history record for a chosen probe: a line chart, a header with
 * target and peak temperature, elapsed time, meat picture, preset name and doneness, an editable
 * note, and an email export of the record. onViewCreated calls initViews, which reads the probe
 * index from the arguments, sizes the column buffers from the current device's probe count and
 * wires the buttons. It then calls getAllProTempData to split the record's rows into columns for
 * the chart, and topRefresh to fill the header. Every read goes through
 * TempHistoryUtil.getLatestHistory with !!, so a latest record must exist. Leaving by the back
 * button or by system back saves the note into that record and passes proSelect back.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.util.PatternsCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.activity.dialog.EnterEmailDialog
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.data.TempHistoryUtil
import cn.com.telnevia.firehawk.databinding.FragmentHistoryTrendBinding
import cn.com.telnevia.firehawk.myutils.ImageStore
import cn.com.telnevia.firehawk.myutils.OtherUtils
import cn.com.telnevia.firehawk.myutils.TempConverter
import cn.com.telnevia.firehawk.myutils.TempDataExporter
import app.chart.TemperatureLineChart
import com.github.mikephil.charting.components.Description
import listener.ConfirmDialogListener
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

class HistoryTrendFragment : Fragment() {

    /**
     * Set in onCreateView. binding dereferences it with !!, so reading binding before inflation
     * throws.
     */
    var _binding: FragmentHistoryTrendBinding? = null

    val binding get() = _binding!!
    private var mpLineChart: TemperatureLineChart? = null
    /**
     * One list per column of the history rows, deviceCount * 2 lists once initViews sizes it. The
     * empty array before that has no index 0.
     */
    private var allProTempData = arrayOf<ArrayList<Double>>()
    private var deviceCount = 1
    private val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    /**
     * Pads minutes to two digits, so 5 becomes 05.
     */
    private val decimalFormat = DecimalFormat("00")
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Probe index. Doubled, it selects that probe's entries in targetTemp, modes, names and
     * levels. It stays 0 when no arguments are passed.
     */
    var proSelect = 0

    /**
     * True only if the one permission matching the running API level is granted: media images from
     * 33, read storage from 30 to 32, and write storage below 30.
     */
    private fun checkPermissions(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) ==
                    PackageManager.PERMISSION_GRANTED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    private fun getAllProTempData() {
        val latestHistory = TempHistoryUtil.getLatestHistory()!!
        // Rebuilds only when the record has more rows than column 0 holds. On the first call the
        // columns were just emptied, so any non-empty record is loaded, while an empty record
        // leaves the chart untouched.
        if (allProTempData[0].size < latestHistory.history.size) {
            // Transposes rows into columns: rows [70.0, 145.0] and [72.0, 145.0] give column 0 =
            // [70, 72] and column 1 = [145, 145]. A row longer than deviceCount * 2 would run past
            // the last list.
            val allProTempData = Array(deviceCount * 2) { ArrayList<Double>() }
            for (one in latestHistory.history) {
                for (i in one.indices) {
                    allProTempData[i].add(one[i])
                }
            }
            this.allProTempData = allProTempData
            // Only the first two columns reach the chart, together with the record's start time
            // and the current unit setting.
            mpLineChart?.refreshData(
                allProTempData[0],
                allProTempData[1],
                latestHistory.createdAt,
                SettingDataUtil.getSetting().isCelsius
            )
        }
    }

    private fun topRefresh() {
        val selectTempData = TempHistoryUtil.getLatestHistory()!!
        // Each probe owns two slots in the per-probe arrays, so probe 1 reads index 2.
        val tempIndex = proSelect * 2
        val tempStr = TempConverter.formatTempString(
            selectTempData.targetTemp[tempIndex],
            SettingDataUtil.getSetting().isCelsius
        )
        // Peak of column 0 across all rows, starting from 0.0, so an empty record or only negative
        // readings show 0.0.
        var maxTemp = 0.0
        for (one in selectTempData.history) {
            if (one[0] > maxTemp) {
                maxTemp = one[0]
            }
        }
        // Sample count minus one, clamped so an empty series shows 0H:00M. A record's rows hold
        // its own probe's values only, so its samples are in series 0 whatever the probe.
        var timerCounter = allProTempData[0].size - 1
        timerCounter = if (timerCounter < 0) 0 else timerCounter
        // Records created after this epoch-millisecond value are formatted at 360 samples per hour
        // and 6 per minute, and older ones at 60 per hour. With 725 samples the newer form gives
        // 2H:00M (725 % 360 = 5, 5 / 6 = 0) and the older form gives 12H:05M.
        val timeStr = if (selectTempData.createdAt.time > 1681197900000L) {
            "${timerCounter / 360}H:${decimalFormat.format(timerCounter % 360 / 6)}M"
        } else {
            "${timerCounter / 60}H:${decimalFormat.format(timerCounter % 60)}M"
        }
        binding.timeText.text = timeStr
        var presetIndex: Int = selectTempData.modes[tempIndex]
        // Indices below 10 are built-in icons from the settings list. Indices of 10 and up map to
        // stored photos: 10 to meat1, 11 to meat2.
        if (presetIndex < 10) {
            binding.meatImage.setImageDrawable(
                SettingDataUtil.getSetting().meatIcons[presetIndex]
            )
        } else {
            presetIndex -= 9
            val name = "meat$presetIndex"
            val croppedPhotoUri = ImageStore.getCroppedPhotoUri(binding.root.context, name)
            if (croppedPhotoUri != null) {
                // A failed open or decode is only logged, and the previous image stays.
                try {
                    val bitmap = (activity as MainActivity).contentResolver.openInputStream(croppedPhotoUri)?.use {
                        BitmapFactory.decodeStream(it)
                    }
                    binding.meatImage.setImageBitmap(bitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // 设置默认图片
                binding.meatImage.setImageResource(R.mipmap.meat9)
            }
        }
        // An empty name or the placeholder -- falls back to the no-preset string.
        val presetName =
            if (selectTempData.names[tempIndex].length > 0 && selectTempData.names[tempIndex] != "--") selectTempData.names[tempIndex] else getString(
                R.string.no_preset
            )
        binding.presetNameText.text = presetName
        binding.dateText.text = simpleDateFormat.format(selectTempData.createdAt)
        var doneness: Int = selectTempData.levels[tempIndex]
        // A negative level means no doneness. INVISIBLE hides the text but keeps its space in the
        // layout.
        if (doneness >= 0) {
            binding.donenessText.visibility = View.VISIBLE
            // When meatIndex at tempIndex is 6, the doneness name is read two entries further
            // along the list.
            if (selectTempData.modes[tempIndex] == 6) {
                doneness += 2
            }
            binding.donenessText.text = SettingDataUtil.getSetting().donenessNames[doneness]
        } else {
            binding.donenessText.visibility = View.INVISIBLE
        }
        binding.maxTempText.text = TempConverter.formatTempDashed(
            maxTemp,
            SettingDataUtil.getSetting().isCelsius
        )
        binding.targetTempText.text = tempStr
        // The unit letter follows the same setting used to format both temperatures.
        val tempUnitStr =
            if (SettingDataUtil.getSetting().isCelsius) "C" else "F"
        binding.maxTempUnitText.text = tempUnitStr
        binding.targetTempUnitText.text = tempUnitStr
    }

    /**
     * One dialog instance is reused by every export click, and its listener is replaced on each
     * click.
     */
    val enterEmailDialog: EnterEmailDialog = EnterEmailDialog()

    fun initViews() {
        // the probe whose record this is, as the history list hands it on
        arguments?.let { proSelect = it.getInt("proSelect") }
        // The host must be MainActivity, or this cast throws.
        val main = activity as MainActivity
        // Preferences file named after the package. It holds the last valid export address under
        // the key email.
        sharedPreferences = main.getSharedPreferences(main.packageName, Context.MODE_PRIVATE)
        main.changeTitleColorToRed()
        mpLineChart =
            TemperatureLineChart(binding.chart1, proSelect)
        val chartDescription = Description()
        // Empty text, so the description draws nothing even though its style is set.
        chartDescription.text = ""
        chartDescription.textAlign = Paint.Align.CENTER
        chartDescription.textSize = 16f
        chartDescription.setPosition(200f, 150f)
        chartDescription.textColor =
            ContextCompat.getColor(
                requireContext(),
                android.R.color.holo_blue_bright
            )
        binding.chart1.setDescription(chartDescription)
        // Must run before getAllProTempData and topRefresh, which index these columns. A device
        // with no probes would leave no column 0.
        deviceCount = DeviceBounded.getCurrentDevice()!!.probeCount
        allProTempData = Array(deviceCount * 2) { ArrayList<Double>() }
        // A saved note is restored, and its length is shown against 200.
        TempHistoryUtil.getLatestHistory()?.note?.let {
            binding.noteInput.setText(it)
            binding.noteCountText.text =
                "${it.length}/200"
        }

        binding.root.setOnClickListener {
            // 仅拦截点击，不做处理
        }
        // Saves the note into the latest record before leaving, and passes proSelect back under
        // the same key it arrived with.
        binding.backButton.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("proSelect", proSelect)
            TempHistoryUtil.addNoteToLatest(binding.noteInput.text.toString())
            findNavController().navigate(R.id.history_trend_go_back, bundle)
        }
        // Same save-and-navigate steps as the back button. Tied to viewLifecycleOwner, so it is
        // removed with the view.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val bundle = Bundle()
                    bundle.putInt("proSelect", proSelect)
                    TempHistoryUtil.addNoteToLatest(binding.noteInput.text.toString())
                    findNavController().navigate(R.id.history_trend_go_back, bundle)
                }
            })
        binding.menuButton.setOnClickListener {
            OtherUtils.openMenu(main)
        }

        // The digital font is loaded from assets for the numeric fields.
        val ttf = Typeface.createFromAsset(binding.root.context.assets, "fonts/DS-DIGI-1.ttf")
        binding.maxTempText.typeface = ttf
        binding.targetTempText.typeface = ttf
        binding.timeText.typeface = ttf
        binding.maxTempUnitText.typeface = ttf
        binding.targetTempUnitText.typeface = ttf

        DeviceBounded.getCurrentDevice()?.let {
            val deviceName =
                DeviceBounded.getDeviceName(binding.root.context, it)
            binding.deviceNameText.text = OtherUtils.formatName(deviceName)
        }

        binding.noteInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Updates the counter after every edit. It only shows the length and does not trim the
            // text.
            override fun afterTextChanged(s: Editable?) {
                binding.noteCountText.text =
                    "${s?.length}/200"
            }
        })

        binding.exportButton.setOnClickListener {
            // Prefills the dialog with the last address that passed validation, when one is
            // stored.
            val previousEnterEmail = sharedPreferences.getString("email", "")
            if (!previousEnterEmail.isNullOrEmpty()) {
                enterEmailDialog.setEmail(previousEnterEmail)
            }
            enterEmailDialog.setListener(object : ConfirmDialogListener {
                override fun allowOnClick() {
                    // Validation and saving run off the main thread, and every UI change inside is
                    // posted back with runOnUiThread.
                    thread(start = true) {
                        val format = SimpleDateFormat(
                            "yyyy.MM.dd", Locale.getDefault()
                        )
                        val latestHistory = TempHistoryUtil.getLatestHistory()!!
                        // The file name carries the record's start date as yyyy.MM.dd.
                        val fileName =
                            "Your Exported Temperature Data ${format.format(latestHistory.createdAt)}"
                        val emailAddress = enterEmailDialog.emailText
                        // An address must be non-empty and match the standard email pattern.
                        // Otherwise a tip is shown and the dialog stays open for correction.
                        if (emailAddress.isNotEmpty() && PatternsCompat.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                            // 保存邮箱
                            sharedPreferences.edit().putString("email", emailAddress).apply()
                            // 发送
                            thread(start = true) {
                                // Sending runs on its own thread, so the dialog is dismissed
                                // without waiting. The Boolean result picks the success or failure
                                // toast.
                                TempDataExporter.exportToEmail(
                                    TempHistoryUtil.getLatestHistory()!!,
                                    fileName,
                                    binding.root.context,
                                    emailAddress
                                ).let {
                                    main.runOnUiThread {
                                        // the activity, as the screen may be closed by now
                                        Toast.makeText(
                                            main,
                                            if (it) R.string.export_success else R.string.export_fail,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                            main.runOnUiThread {
                                enterEmailDialog.dismiss()
                            }
                        } else {
                            main.runOnUiThread {
                                Toast.makeText(
                                    binding.root.context,
                                    R.string.email_error_tips,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }

                // Cancel just closes the dialog without saving or sending.
                override fun refuseOnClick() {
                    enterEmailDialog.dismiss()
                }
            })
            enterEmailDialog.show(main.supportFragmentManager, "enterEmailDialog")
        }

        // getAllProTempData must come first, because topRefresh reads column 0's size for the
        // elapsed time.
        getAllProTempData()
        topRefresh()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not attached to the container here; the fragment manager adds the returned root.
        _binding = FragmentHistoryTrendBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after inflation because initViews uses binding and viewLifecycleOwner.
        initViews()
    }
}
