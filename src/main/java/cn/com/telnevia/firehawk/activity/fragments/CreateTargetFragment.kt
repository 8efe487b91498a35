/*
 * Shows a form for a new meat entry, with a name, a target temperature and an optional photo. On
 * confirm it stores the name and temperature through SettingDataUtil and navigates back. initViews
 * runs from onViewCreated: it reads the two selection arguments, picks the unit, derives the photo
 * name and wires every listener. The text watcher keeps the temperature in high, and the confirm
 * handler saves that field rather than re-reading the text. All three exits pass proSelect and
 * meatSelect back unchanged.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.databinding.FragmentCreateTargetBinding
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.myutils.ImageStore
import cn.com.telnevia.firehawk.myutils.TempConverter

import kotlin.properties.Delegates

class CreateTargetFragment : Fragment() {

    private var _binding: FragmentCreateTargetBinding? = null

    private val binding get() = _binding!!
    private var isCelsius = false
    /**
     * Target temperature in the shown unit. It starts as 145 Celsius, is converted once in
     * initViews when the setting is Fahrenheit, and is then replaced by each valid entry.
     */
    private var high = 145
    /**
     * Both must arrive in the arguments, because reading an unassigned notNull delegate throws
     * IllegalStateException and all three exit handlers read them.
     */
    private var proSelect: Int by Delegates.notNull()
    private var meatSelect: Int by Delegates.notNull()
    private val tagNotNull = "CreateTargetFragment"
    var main: MainActivity? = null
    var name = 1
    var imgName = "meat1"
    private fun initViews() {
        arguments?.let {
            proSelect = it.getInt("proSelect")
            meatSelect = it.getInt("meatSelect")
        }
        main = activity as MainActivity
        isCelsius = SettingDataUtil.getSetting().isCelsius
        if (isCelsius) {
            binding.tvUnit.setText(requireContext().getText(R.string.c_unit))
        } else {
            high = TempConverter.toFahrenheit(high)
            binding.tvUnit.setText(requireContext().getText(R.string.f_unit))
        }
        // Setting a click listener makes the root consume taps, so they don't reach views below
        // this fragment.
        binding.root.setOnClickListener {
            // intentionally empty
        }
        // Picks the number for the photo file. With 12 saved names it is 12 - 9 = 3, giving
        // "meat3"; with 10 or fewer names it is 1.
        name = if (SettingDataUtil.getSetting().meatNames.size > 10) {
             SettingDataUtil.getSetting().meatNames.size - 9
        }else{
            1
        }
        imgName  = "meat${name}"
        // Keyed by tagNotNull and removed in onDestroy. A null bitmap is ignored; a non-null one
        // is shown and the photo menu is closed.
        main?.mainModel?.addPhotoChangeListener(tagNotNull) { photoBitmapReturn ->
            AppLogger.debug(tagNotNull, "photoBitmapReturn--")
            photoBitmapReturn?.let {
                //photoBitmapReturn != null说明有东西选择或者拍摄，要显示到ui上。
                binding.ivMeat.setImageBitmap(it)
                binding.layoutPhotoMenu.visibility = View.GONE
            }
        }
        // Registers imgName with ImageStore before the cropped-photo lookup below and before any
        // take or pick.
        ImageStore.setPhotoName(imgName)
        val photoBitmapUpdate: Uri? = ImageStore.getCroppedPhotoUri(binding.root.context, imgName)
        // If a stored crop exists, it is decoded and shown; a null stream sets a null bitmap, and
        // a decode failure is only printed, leaving the layout's image. Otherwise the meat9
        // default is shown.
        photoBitmapUpdate?.let {
            try {
                val bitmap = main!!.contentResolver.openInputStream(photoBitmapUpdate)?.use {
                    BitmapFactory.decodeStream(it)
                }
                binding.ivMeat.setImageBitmap(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } ?: run {
            binding.ivMeat.setImageResource(R.mipmap.meat9)
        }
        binding.ivBack.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("proSelect", proSelect)
            bundle.putInt("meatSelect", meatSelect)
            findNavController().navigate(R.id.create_target_go_back, bundle)

        }
        binding.etTargetTemp.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                // Empty text, or text that is no whole number (a lone minus sign, a number past the
                // Int range), leaves high at its last value. Out-of-range input is rewritten to the
                // limit, with the cursor at its end. That setText calls this method again, but the
                // value is then in range.
                if (binding.etTargetTemp.text.toString().toIntOrNull() != null) {
                    val num = Integer.parseInt(binding.etTargetTemp.text.toString())
                    if (isCelsius) {
                        if (num > 100) {
                            binding.etTargetTemp.setText("100")
                            binding.etTargetTemp.setSelection(3)
                            high = 100
                        } else if (num < 0) {
                            binding.etTargetTemp.setText("0")
                            binding.etTargetTemp.setSelection(1)
                            high = 0
                        } else {
                            high = num
                        }
                    } else {
                        // Fahrenheit has only an upper clamp here. Low values are kept and then
                        // refused on confirm when below 32.
                        if (num > 212) {
                            binding.etTargetTemp.setText("212")
                            binding.etTargetTemp.setSelection(3)
                            high = 212
                        } else {
                            high = num
                        }

                    }
                }
            }
        })
        // tvNameEmpty flags an empty name, tvTempEmpty an empty temperature, and tvTips either one.
        // Nothing is saved unless all checks pass.
        binding.btnConfirm.setOnClickListener {
            if (binding.etName.text.isNullOrEmpty()) {
                binding.tvNameEmpty.visibility = View.VISIBLE
            } else {
                binding.tvNameEmpty.visibility = View.INVISIBLE
            }
            if (binding.etTargetTemp.text.isNullOrEmpty()) {
                binding.tvTempEmpty.visibility = View.VISIBLE
            } else {
                binding.tvTempEmpty.visibility = View.INVISIBLE
            }
            // Passes only when the name is non-empty and the temperature parses as an Int. In that
            // case high already holds that number, clamped, because afterTextChanged ran on the
            // last edit.
            if (!binding.etName.text.isNullOrEmpty() && binding.etTargetTemp.text.toString().toIntOrNull() != null) {
                binding.tvTips.visibility = View.GONE
            }
            else{
                binding.tvTips.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // Fahrenheit entries under 32 are refused. Celsius needs no check here, since
            // afterTextChanged never leaves high below 0. For example, "20" in Fahrenheit sets
            // high to 20, shows tvLowTempTips and saves nothing.
            if (isCelsius || high >= 32) {
                binding.tvTips.visibility = View.GONE
            } else {
                binding.tvLowTempTips.visibility = View.VISIBLE
                return@setOnClickListener
            }
            SettingDataUtil.addMeat(binding.etName.text.toString(), high)
            SettingDataUtil.saveSetting()
            val bundle = Bundle()
            bundle.putInt("proSelect", proSelect)
            bundle.putInt("meatSelect", meatSelect)
            findNavController().navigate(R.id.create_target_go_back, bundle)
        }
        binding.btnBack.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("proSelect", proSelect)
            bundle.putInt("meatSelect", meatSelect)
            findNavController().navigate(R.id.create_target_go_back, bundle)
        }
        // Consumes taps so they don't fall through to the views under the photo menu.
        binding.layoutPhotoMenu.setOnClickListener {
            // intentionally empty
        }
        binding.ivMeat.setOnClickListener {
            binding.layoutPhotoMenu.visibility = View.VISIBLE
        }
        binding.tvPhotoCancel.setOnClickListener {
            binding.layoutPhotoMenu.visibility = View.GONE
        }
        // Resets to the default image and removes the stored crop for imgName. The photo menu
        // stays open.
        binding.tvDeletePhoto.setOnClickListener {
            binding.ivMeat.setImageResource(R.mipmap.meat9)
            ImageStore.deleteCroppedPhoto(binding.root.context, imgName)
        }
        binding.tvTakePhoto.setOnClickListener {
            ImageStore.takePhoto()
        }
        binding.tvChoosePhoto.setOnClickListener {
            ImageStore.pickFromGallery()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflated with the fragment's own layoutInflater; the inflater parameter is not used.
        _binding = FragmentCreateTargetBinding.inflate(layoutInflater,container,false)

        return binding.root

    }

    /**
     * Drops the listener registered in initViews, so the shared model no longer calls into this
     * fragment's views.
     */
    override fun onDestroy() {
        super.onDestroy()
        main?.mainModel?.removePhotoChangeListener(tagNotNull)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup waits until the view exists, because initViews reads binding throughout.
        initViews()

    }
}
