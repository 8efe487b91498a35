/*
 * Shows a contact screen whose three buttons hand off to other apps through implicit intents: the
 * dialer with a fixed number, a browser at a fixed web address, and a mail app with a fixed
 * recipient. initViews attaches these handlers plus a back button, and it must run after
 * onCreateView because it reads the binding.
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
import cn.com.telnevia.firehawk.databinding.FragmentContactsUsNewBinding

class ContactsUsFragment : Fragment() {
    private var _binding: FragmentContactsUsNewBinding? = null

    /**
     * Valid only from onCreateView on; reading it before then throws.
     */
    private val binding get() = _binding!!

    /**打电话**/
    private fun callPhone(phoneNumber: String) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        val mIntent = Intent(Intent.ACTION_DIAL)
        mIntent.setData(Uri.parse("tel:$phoneNumber"))
        //开启系统拨号器
        startActivity(mIntent)
    }

    /**跳转浏览器**/
    private fun gotoLink(){
        val uri = Uri.parse("https://www.company.example")
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = uri
        startActivity(intent)
    }

    /**发送邮件**/
    private fun sendEmail(){
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps; the subject and body are
        // both preset to a single space.
        val uri = Uri.parse("mailto:info@company.example")
        val i = Intent(Intent.ACTION_SENDTO, uri)
        i.putExtra(Intent.EXTRA_SUBJECT, " ");
        i.putExtra(Intent.EXTRA_TEXT, " ");
        this.startActivity(i)


    }

    fun initViews() {
        binding.backButton.setOnClickListener {
            findNavController().navigate(R.id.contact_go_back)
        }
        // Consume clicks so they don't reach the views underneath
        binding.root.setOnClickListener {}
        binding.emailButton.setOnClickListener {
            sendEmail()
        }
        binding.phoneButton.setOnClickListener {
            // The string passed here becomes the tel: URI shown in the dialer.
            callPhone("1300000000")
        }
        binding.websiteButton.setOnClickListener {
            gotoLink()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentContactsUsNewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }


}
