/*
 * Inflates the FAQ layout, gives FaqAdapter the faq_questions and faq_answers string arrays as
 * lists, and pops the navigation back stack on back.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.adapter.FaqAdapter
import cn.com.telnevia.firehawk.databinding.FragmentFaqBinding

/** The FAQ destination: the questions and answers in FaqAdapter. */
class FaqFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Not attached to container; the fragment manager adds the returned root itself.
        val binding = FragmentFaqBinding.inflate(inflater, container, false)
        // The two arrays are passed as they are; their lengths are not compared here.
        binding.rvFaq.adapter = FaqAdapter(requireContext(), resources.getStringArray(R.array.faq_questions).toList(),
            resources.getStringArray(R.array.faq_answers).toList())
        binding.backButton.setOnClickListener { findNavController().popBackStack() }
        return binding.root
    }
}
