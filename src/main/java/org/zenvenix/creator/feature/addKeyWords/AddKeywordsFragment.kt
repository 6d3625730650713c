package org.zenvenix.creator.feature.addKeyWords

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import org.zenvenix.creator.R

/**
 * A simple [Fragment] subclass.
 * Use the [AddKeywordsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
internal class AddKeywordsFragment : Fragment() {
    /**
     * showKeywords stores the caller's list itself, so the chips show what the caller's listener
     * leaves in it.
     */
    private var keywords: MutableList<String> = mutableListOf()
    private lateinit var keywordsLayout: ConstraintLayout
    private lateinit var keywordRemoveListener: KeywordRemoveListener

    /**
     * Rebuilds every keyword view from scratch. It needs keywordsLayout, so it only works after
     * onCreateView.
     */
    private fun renderKeywords() {
        // This also drops the previous Flow, which is why a new one is created each time.
        keywordsLayout.removeAllViews()
        val chainFlow = Flow(requireActivity()).apply {
            setOrientation(Flow.HORIZONTAL)
            setHorizontalGap(10)
            setVerticalGap(10)
            setHorizontalStyle(Flow.CHAIN_PACKED)
            setVerticalStyle(Flow.CHAIN_SPREAD)
            setWrapMode(Flow.WRAP_CHAIN)
        }

        keywordsLayout.addView(chainFlow)

        keywords.forEachIndexed { index, keyword ->
            val rootView =
                LayoutInflater.from(context)
                    .inflate(R.layout.icsdk_keywords_itemlayout, null)

            val tvKeyword = rootView.findViewById<AppCompatTextView>(R.id.tvKeyword)
            tvKeyword.text = keyword

            // Ids are list positions, so they stay consistent only because every removal
            // re-renders.
            rootView.id = index
            tvKeyword.tag = keyword
            tvKeyword.setOnClickListener {
                // The listener removes the keyword from the shared list (one entry, so with duplicate
                // keywords only one of them goes), then the chips are drawn again.
                keywordRemoveListener.onKeywordRemoved(tvKeyword.tag.toString())
                renderKeywords()
            }

            // Flow arranges only views inside the same ConstraintLayout, so the item is added
            // there before it is referenced.
            keywordsLayout.addView(rootView, index)
            chainFlow.addView(rootView)
        }
    }

    /**
     * Call only after the view is created, since rendering uses keywordsLayout.
     */
    fun showKeywords(keywords: MutableList<String>, keywordRemoveListener: KeywordRemoveListener) {
        this.keywords = keywords
        this.keywordRemoveListener = keywordRemoveListener
        renderKeywords()
    }

    fun interface KeywordRemoveListener {
        fun onKeywordRemoved(item: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_add_keywords, container, false)

        keywordsLayout = view.findViewById(R.id.constraintFlowLayout)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment AddKeywordsFragment.
         */
        @JvmStatic
        fun newInstance() = AddKeywordsFragment()
    }
}
