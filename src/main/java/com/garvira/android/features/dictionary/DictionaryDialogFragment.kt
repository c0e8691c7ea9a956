/*
 * Shows one dictionary entry in a full-screen dialog. The key travels in the fragment arguments,
 * and the entry itself is a child DictionaryEntryFragment placed in the dialog's content
 * container.
 */
package com.garvira.android.features.dictionary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import com.garvira.android.R
import com.garvira.android.extensions.putDictionaryKey
import com.garvira.android.extensions.readDictionaryKey
import com.garvira.android.models.DictionaryKey

class DictionaryDialogFragment : AppCompatDialogFragment() {
    companion object Factory {
        fun newInstance(dictionaryKey: DictionaryKey.Dictionary): DictionaryDialogFragment {
            return DictionaryDialogFragment().apply {
                arguments = Bundle().apply {
                    putDictionaryKey(dictionaryKey)
                }
            }
        }
    }

    /**
     * Read from the arguments on every access; throws when the arguments hold no key.
     */
    private val dictionaryKey: DictionaryKey.Dictionary
        get() = arguments?.readDictionaryKey() ?: throw IllegalStateException()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dictionary_dialog, container, false)
    }

    /**
     * The window size is set once the dialog exists at start, stretching it to fill the screen in
     * both directions.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.also { window ->
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dictionaryFragment = DictionaryEntryFragment.Factory.newInstance(
            dictionaryKey, null, DictionaryEntryFragment.DisplayMode.CELL
        )
        // Adds the child only when none is present, so after recreation the restored child is kept
        // instead of being replaced by a new one.
        if (childFragmentManager.findFragmentById(R.id.dictionary__content) == null) childFragmentManager.beginTransaction()
            .replace(R.id.dictionary__content, dictionaryFragment)
            .commitAllowingStateLoss()
    }
}
