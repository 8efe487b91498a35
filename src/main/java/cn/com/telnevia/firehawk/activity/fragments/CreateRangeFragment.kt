/*
 * A screen for creating a named temperature range with a low and a high value, plus an optional
 * photo. onViewCreated calls initViews, which reads the two selection indexes from the arguments,
 * takes the unit from the saved settings, picks a photo name and wires all watchers and click
 * handlers. While text is typed, the watchers clamp it into range. Confirm checks the name and
 * both values, stores the range through SettingDataUtil and saves it before navigating back with
 * the selections. New photos reach ivMeat through a listener registered on the activity's
 * mainModel under the fragment's tag.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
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
import cn.com.telnevia.firehawk.databinding.FragmentCreateRangeBinding
import cn.com.telnevia.firehawk.myutils.ImageStore
import listener.PhotoChangeListener
import kotlin.properties.Delegates

class CreateRangeFragment : Fragment() {

    /**
     * Set in onCreateView; reading binding before that throws a NullPointerException through the
     * !! in the getter.
     */
    private var _binding: FragmentCreateRangeBinding? = null

    private val binding get() = _binding!!


    /**
     * Read from the settings in initViews; it chooses the unit labels, the clamping limits and
     * whether the 32 floor applies on confirm.
     */
    private var isCelsius = false




    /**
     * Key under which the photo change listener is registered with mainModel.
     */
    private val tagNotNull = "CreateRangeFragment"


    var main: MainActivity? = null

    /**
     * Assigned only when arguments is non-null; the back and confirm handlers read these, and
     * reading one that was never assigned throws IllegalStateException.
     */
    private var proSelect by Delegates.notNull<Int>()
    private var meatSelect by Delegates.notNull<Int>()


    /**
     * Cap for Celsius input, the same temperature as maxTempF in Fahrenheit.
     */
    private val maxTempC = 100

    private val maxTempF = 212

    /**
     * Built on the looper of the constructing thread, so the fragment must be created on a thread
     * that has one. Message code 0 runs initViews; other codes are ignored.
     */
    private val initHandler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> initViews()
            }
        }
    }


    var name = 1

    var imgName = "meat1"

    private fun initViews() {

        arguments?.let {
            proSelect = it.getInt("proSelect")
            meatSelect = it.getInt("meatSelect")
        }

        main = activity as MainActivity
        isCelsius = SettingDataUtil.getSetting().isCelsius()
        binding.tvHighUnit.text =
            if (isCelsius) requireContext().getText(R.string.c_unit) else requireContext().getText(R.string.f_unit)
        binding.tvLowUnit.text =
            if (isCelsius) requireContext().getText(R.string.c_unit) else requireContext().getText(R.string.f_unit)


        /**
         * 不允许点击事件下传
         */
        binding.root.setOnClickListener {
        }



        // Picks a photo index from the number of stored names: 5 names give 1, and 12 names give
        // 3, so imgName becomes "meat3".
        SettingDataUtil.getSetting().meatNames.size.let {
            name = if (it <= 10) 1 else it - 9
        }
        imgName = "meat$name"
        // Each photo change replaces the image; a null bitmap clears it.
        main?.mainModel?.addPhotoChangeListener(tagNotNull, object : PhotoChangeListener {
            override fun photoChange(bitmap: Bitmap?) {
                binding.ivMeat.setImageBitmap(bitmap)

            }
        })

        // Registers imgName with ImageStore before the take-photo and gallery actions below can
        // run.
        ImageStore.setPhotoName(imgName)

        // A stored cropped photo is decoded and shown, with the stream closed by use. A read
        // failure is printed and leaves the image unchanged. With no stored photo, the default
        // meat9 image is shown.
        ImageStore.getCroppedPhotoUri(binding.root.context, imgName)?.let {
            try {
                val bitmap: Bitmap? = main!!.contentResolver.openInputStream(it)?.use { stream -> BitmapFactory.decodeStream(stream) }
                binding.ivMeat.setImageBitmap(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } ?: run {
            binding.ivMeat.setImageResource(R.mipmap.meat9)
        }

        binding.etHighTemp.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty or partial input such as "-" fails to parse and is left alone, so the user
                // can keep typing.
                if (binding.etHighTemp.text.toString().toIntOrNull() == null) {
                    return
                }
                // Clamps the high value to 100 in Celsius or 212 in Fahrenheit. setSelection(3)
                // puts the cursor after the three digits of "100" or "212". setText fires this
                // watcher again, but the clamped value is in range, so it stops there. Only
                // Celsius has a floor here: a Fahrenheit value is typed from its first digit, and
                // confirm takes it only above a low value of 32 or more.
                if (binding.etHighTemp.text.toString().toInt() > (if (isCelsius) maxTempC else maxTempF)) {
                    binding.etHighTemp.setText((if (isCelsius) maxTempC else maxTempF).toString())
                    binding.etHighTemp.setSelection(3)
                } else if (isCelsius && binding.etHighTemp.text.toString().toInt() < 0) {
                    binding.etHighTemp.setText("0")
                    binding.etHighTemp.setSelection(1)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        binding.etLowTemp.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (binding.etLowTemp.text.toString().toIntOrNull() == null) {
                    return
                }
                val low = binding.etLowTemp.text.toString().toInt()
                // 华氏温度下的下限由确认按钮检查
                if (!isCelsius) {
                    return
                }
                // Same Celsius range as the high field, 0 to 100; the setText call re-enters this
                // watcher with an in-range value and stops.
                if (low > maxTempC) {
                    binding.etLowTemp.setText(maxTempC.toString())
                    binding.etLowTemp.setSelection(3)
                } else if (low < 0) {
                    binding.etLowTemp.setText("0")
                    binding.etLowTemp.setSelection(1)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Returns to the previous screen without saving, passing the selections back.
        binding.ivBack.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("proSelect", proSelect)
            bundle.putInt("meatsSelect", meatSelect)
            findNavController().navigate(R.id.create_range_go_back, bundle)
        }

        // Each empty field gets its own marker, so all missing fields show at once rather than one
        // per tap.
        binding.btnConfirm.setOnClickListener {
            if (binding.etName.text.isNullOrEmpty()) {
                binding.tvNameEmpty.visibility = View.VISIBLE
            } else {
                binding.tvNameEmpty.visibility = View.INVISIBLE
            }
            val high: String = binding.etHighTemp.text.toString()
            val low: String = binding.etLowTemp.text.toString()
            if (high.isEmpty()) {
                binding.tvHighEmpty.visibility = View.VISIBLE
            } else {
                binding.tvHighEmpty.visibility = View.INVISIBLE
            }
            if (low.isEmpty()) {
                binding.tvLowEmpty.visibility = View.VISIBLE
            } else {
                binding.tvLowEmpty.visibility = View.INVISIBLE
            }

            // The name must be non-empty and both values whole numbers before any toInt call runs.
            if (binding.etName.text.toString().isNotEmpty() && high.toIntOrNull() != null && low.toIntOrNull() != null) {
                // The high value must be strictly greater, so 50 and 50 shows the high_low_tips
                // message.
                if (high.toInt() > low.toInt()) {
                    binding.tvTips.visibility = View.INVISIBLE
                    // In Fahrenheit the low value must be at least 32: a low of 20 with a high of
                    // 100 shows tvLowTempTips and stays on the screen.
                    if (isCelsius || low.toInt() >= 32) {
                        // The range is added and then persisted; navigation happens only after
                        // saveSetting returns.
                        SettingDataUtil.addMeatRange(binding.etName.text.toString(), low.toInt(), high.toInt())
                        SettingDataUtil.saveSetting()
                        val bundle = Bundle()
                        bundle.putInt("proSelect", proSelect)
                        bundle.putInt("meatsSelect", meatSelect)
                        findNavController().navigate(R.id.create_range_go_back, bundle)
                    } else {
                        binding.tvLowTempTips.visibility = View.VISIBLE
                    }
                } else {
                    binding.tvTips.setText(R.string.high_low_tips)
                    binding.tvTips.visibility = View.VISIBLE
                }
            } else {
                binding.tvTips.setText(R.string.empty_tips)
                binding.tvTips.visibility = View.VISIBLE
            }

        }

        binding.btnBack.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("proSelect", proSelect)
            bundle.putInt("meatsSelect", meatSelect)
            findNavController().navigate(R.id.create_range_go_back, bundle)
        }

        // The empty listener takes clicks on the menu so they do not fall through to the views
        // beneath it.
        binding.layoutPhotoMenu.setOnClickListener {
        }

        binding.ivMeat.setOnClickListener {
            binding.layoutPhotoMenu.visibility = View.VISIBLE
        }

        binding.tvPhotoCancel.setOnClickListener {
            binding.layoutPhotoMenu.visibility = View.GONE
        }

        // Resets to the default image and removes the cropped file stored under imgName; the menu
        // stays open.
        binding.tvDeletePhoto.setOnClickListener {
            binding.ivMeat.setImageResource(R.mipmap.meat9)
            ImageStore.deleteCroppedPhoto(binding.root.context, imgName)
        }
        // In this code, ivMeat changes only through the photo change listener registered above,
        // not in this handler.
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
    ): View? {
        // attachToParent is false because the fragment manager attaches the returned view itself.
        _binding = FragmentCreateRangeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on each view creation, so a recreated view gets fresh listeners and registers the
        // photo listener again under the same tag.
        initViews()
    }


}
