/*
 * Shows one string resource, chosen by the caller through the "text" argument, with a back button
 * that pops the navigation back stack.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import cn.com.telnevia.firehawk.databinding.FragmentInfoBinding

/** A page of text (the "text" argument, a string resource), as the about and attention pages. */
class InfoFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentInfoBinding.inflate(inflater, container, false)
        // requireArguments throws IllegalStateException when the fragment was given no arguments.
        binding.text.setText(requireArguments().getInt("text"))
        binding.backButton.setOnClickListener { findNavController().popBackStack() }
        return binding.root
    }
}
