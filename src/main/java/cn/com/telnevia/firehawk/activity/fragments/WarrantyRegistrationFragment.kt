/*
 * Shows the warranty-registration screen. onViewCreated calls initViews, which sets the activity
 * title bar to a warranty image and wires two buttons. The back button navigates through the
 * wr_go_back action, and the register button opens an external web page through an ACTION_VIEW
 * intent.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.databinding.FragmentWarrantyRegistrationBinding

class WarrantyRegistrationFragment : Fragment() {

    private var _binding: FragmentWarrantyRegistrationBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = FragmentWarrantyRegistrationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.initViews()
    }

    fun initViews() {
        //设置标题颜色
        val mainActivity = activity as MainActivity?
        mainActivity!!.changeTitleColorToTransparent(R.mipmap.warranty_registration_bar)

        //点击返回按钮
        binding.backButton.setOnClickListener {
            this@WarrantyRegistrationFragment.findNavController()
                .navigate(R.id.wr_go_back)
        }
        //点击内容，避免穿透
        binding.root.setOnClickListener { }
        //跳转官网
        binding.registerButton.setOnClickListener {
            val intent = Intent()
            intent.setAction(Intent.ACTION_VIEW)
            // The address is parsed each time the button is pressed, and the resulting URI becomes
            // the intent's data.
            val uri = Uri.parse("https://vendor.example/warranty-registration")
            intent.setData(uri)
            // If no installed app can handle the view intent, startActivity throws
            // ActivityNotFoundException, and it is not caught here.
            startActivity(intent)
        }
    }
}
