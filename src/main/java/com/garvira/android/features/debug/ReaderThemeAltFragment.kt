/*
 * Shows a debug screen whose radio buttons choose a reader theme and turn sample views on or off.
 * Each click goes to onThemeSelected, which sets the theme or samplesEnabled field, and then
 * refreshSelection applies both to the views. Lookups go through findCachedViewById, whose map is
 * emptied in onDestroyView so that a rebuilt view hierarchy is searched again.
 */
package com.garvira.android.features.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.features.reader.ReaderTheme
import java.util.LinkedHashMap

class ReaderThemeAltFragment : Fragment() {
    // Views looked up by id, kept until the view is destroyed
    val cachedViews: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Starts as WHITE and lives on the fragment, not on the view, so refreshSelection can restore
     * it after the view is rebuilt.
     */
    private var theme: ReaderTheme = ReaderTheme.WHITE
    private var samplesEnabled = true

    fun clearFindViewByIdCache() {
        cachedViews.clear()
    }

    /**
     * A hit returns the stored view. A miss searches the current hierarchy and stores only
     * non-null results, so an absent id is searched on every call. While this.view is null, the
     * result is null.
     */
    fun findCachedViewById(id: Int): View? {
        var view = cachedViews[id]
        if (view == null) {
            view = this.view?.findViewById<View>(id)
            if (view != null) {
                cachedViews[id] = view
            }
        }
        return view
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(ResourceIds.readerThemeAltLayout, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, lookups on a recreated view would return views from the old, detached
        // hierarchy.
        clearFindViewByIdCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A single listener serves all six buttons, and onThemeSelected tells them apart by view
        // id.
        val listener = android.view.View.OnClickListener { onThemeSelected(it) }
        (findCachedViewById(ViewIds.themeWhite) as RadioButton).setOnClickListener(listener)
        (findCachedViewById(ViewIds.themeSepia) as RadioButton).setOnClickListener(listener)
        (findCachedViewById(ViewIds.themeGray) as RadioButton).setOnClickListener(listener)
        (findCachedViewById(ViewIds.themeBlack) as RadioButton).setOnClickListener(listener)
        (findCachedViewById(ViewIds.samplesOn) as RadioButton).setOnClickListener(listener)
        (findCachedViewById(ViewIds.samplesOff) as RadioButton).setOnClickListener(listener)
        refreshSelection()
    }

    /**
     * An id outside these branches changes no state, but the views are still refreshed.
     */
    private fun onThemeSelected(view: View) {
        when (view.id) {
            ViewIds.themeWhite -> theme = ReaderTheme.WHITE

            ViewIds.themeSepia -> theme = ReaderTheme.SEPIA

            ViewIds.themeGray -> theme = ReaderTheme.GRAY

            ViewIds.themeBlack -> theme = ReaderTheme.BLACK

            ViewIds.samplesOn -> samplesEnabled = true

            ViewIds.samplesOff -> samplesEnabled = false
        }
        refreshSelection()
    }

    private fun refreshSelection() {
        when (theme) {
            ReaderTheme.WHITE -> (findCachedViewById(ViewIds.themeWhite) as RadioButton).isChecked = true

            ReaderTheme.SEPIA -> (findCachedViewById(ViewIds.themeSepia) as RadioButton).isChecked = true

            ReaderTheme.GRAY -> (findCachedViewById(ViewIds.themeGray) as RadioButton).isChecked = true

            ReaderTheme.BLACK -> (findCachedViewById(ViewIds.themeBlack) as RadioButton).isChecked = true
        }
        val samplesLayout = findCachedViewById(ViewIds.samplesContainer) as LinearLayout
        // Only direct children are visited. For example, after a samplesOff click, each child
        // tagged "sample" is disabled and children with other tags keep their state.
        for (index in 0 until samplesLayout.childCount) {
            val child = samplesLayout.getChildAt(index)
            if (child.tag == "sample") {
                child.isEnabled = samplesEnabled
            }
        }
        val rootLayout = findCachedViewById(ViewIds.rootLayout) as ScrollView
        // The background is set before applyTo runs on the same root.
        rootLayout.setBackgroundResource(theme.dividerColorRes)
        theme.applyTo(rootLayout)
    }
}
