/*
 * Hosts dictionary content over the reader on a transparent background. From its arguments it
 * chooses either a dictionary entry with its posting context or a translation view. A dictionary
 * instance also asks the store to fetch the user's bookmarks each time it starts. The view
 * swallows touch gestures so they do not reach what lies beneath. The child fragment is added only
 * when the content container is empty.
 */
package com.garvira.android.features.dictionary

import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.garvira.android.R
import com.garvira.android.extensions.putDictionaryKey
import com.garvira.android.extensions.putPostingContext
import com.garvira.android.extensions.putTranslationKey
import com.garvira.android.extensions.readDictionaryKey
import com.garvira.android.extensions.readPostingContext
import com.garvira.android.extensions.readTranslationKey
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.PostingContext
import com.garvira.android.ui.base.CoroutineFragment

class ReaderDictionaryFragment : CoroutineFragment(R.layout.fragment_reader_dictionary) {
    companion object Factory {
        fun newInstance(dictionaryKey: DictionaryKey.Dictionary, postingContext: PostingContext?): ReaderDictionaryFragment {
            val fragment = ReaderDictionaryFragment()
            fragment.arguments = Bundle().apply {
                putDictionaryKey(dictionaryKey)
                putPostingContext(postingContext)
            }
            return fragment
        }

        /**
         * Carries no dictionary key, so onStart skips the bookmark fetch and onViewCreated takes
         * the translation branch.
         */
        fun newTranslationInstance(translationKey: DictionaryKey.Translation): ReaderDictionaryFragment = ReaderDictionaryFragment().apply {
            arguments = Bundle().also { it.putTranslationKey(translationKey) }
        }
    }

    override val backgroundColor: Int
        get() {
            return Color.TRANSPARENT
        }

    private val dictionaryKey: DictionaryKey.Dictionary?
        get() = arguments?.readDictionaryKey()

    private val postingContext: PostingContext?
        get() = arguments?.readPostingContext()

    private val translationKey: DictionaryKey.Translation?
        get() = arguments?.readTranslationKey()

    /**
     * Matches the shape of View.OnTouchListener, so the view parameter is unused. Returning true
     * for ACTION_DOWN makes this view the target for the rest of that gesture, and its later
     * events then return false.
     */
    private fun isActionDown(view: View, event: MotionEvent): Boolean =
        event.actionMasked == android.view.MotionEvent.ACTION_DOWN

    override fun onStart() {
        super.onStart()
        if (dictionaryKey != null) {
            store.dispatch(DictionaryRequests.FetchUserBookmarks())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Claims the touch gesture so it does not reach the views below
        view.setOnTouchListener(this::isActionDown)
        // Copied to locals because properties with custom getters cannot be smart-cast to
        // non-null.
        val dictionaryKey = dictionaryKey
        val translationKey = translationKey
        // A dictionary key wins when both keys are present; when neither is present, it throws.
        val fragment = when {
            dictionaryKey != null -> {
                DictionaryEntryFragment.Factory.newInstance(dictionaryKey, postingContext)
            }
            translationKey != null -> {
                DictionaryFragment.Factory.newInstance(
                    translationKey, DictionaryFragment.Factory.Source.READER, null
                )
            }
            else -> {
                throw IllegalStateException()
            }
        }
        // Skips the transaction when a child already fills the container, as after recreation,
        // leaving the restored child in place.
        if (childFragmentManager.findFragmentById(R.id.dictionary__content) == null) childFragmentManager.beginTransaction()
            .replace(R.id.dictionary__content, fragment)
            .commitAllowingStateLoss()
    }
}
