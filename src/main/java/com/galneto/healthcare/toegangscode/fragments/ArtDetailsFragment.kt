/*
 * Fills a card with the current art's artist name, subtitle and HTML description. The layout is
 * inflated in onCreateView, and the binding delegate binds it with bind. The content is refreshed
 * on every resume from the application's current art. It is also refreshed through onArtChanged,
 * the MainActivity.ArtChangeListener callback.
 */
package com.galneto.healthcare.toegangscode.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.galneto.healthcare.toegangscode.R
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.toegangscode.activities.MainActivity
import com.galneto.healthcare.toegangscode.common.html
import com.galneto.healthcare.toegangscode.databinding.FragmentArtDetailsBinding
import com.galneto.healthcare.toegangscode.model.Art
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

class ArtDetailsFragment : Fragment(), MainActivity.ArtChangeListener {

    companion object {
        fun newInstance(): ArtDetailsFragment {
            return ArtDetailsFragment()
        }
    }

    /**
     * The binding is usable only while the fragment's view exists.
     */
    private val binding: FragmentArtDetailsBinding by viewBinding(FragmentArtDetailsBinding::bind)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_art_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Intentionally empty click handler on the card
        binding.card.setOnClickListener { }
    }

    override fun onResume() {
        super.onResume()
        // Reading the current art again on each resume keeps the card in step with any art change
        // made while the fragment was not resumed.
        onArtChanged(ToegangscodeApplication.instance.currentArt)
    }

    override fun onArtChanged(art: Art) {
        binding.title.text = art.artist_name
        binding.subtitle.text = art.subtitle
        // The description is set through the html extension property rather than as plain text.
        binding.description.html = art.description
    }
}
