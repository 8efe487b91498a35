/*
 * Shows the FragmentNullBinding layout and sets the activity's main-screen flag through
 * setOnMainActivity. The flag is true while this view exists and goes back to false when the view
 * is destroyed. onViewCreated also switches the title color.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.databinding.FragmentNullBinding

class DevicesFragment : Fragment() {

    private var _binding: FragmentNullBinding? = null
    private lateinit var main: MainActivity
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = FragmentNullBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
         // Reset before the binding is cleared. Since main is lateinit, this relies on
         // onViewCreated having run.
         main.setOnMainActivity(false)
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        main = activity as MainActivity
        main.setOnMainActivity(true)

        main.changeTitleColorToRedWithNight()



    }
}
