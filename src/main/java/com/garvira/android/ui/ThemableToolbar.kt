/*
 * Pushes a reader theme through a toolbar's view tree. applyTheme tints the navigation icon, then
 * walks every descendant: views that implement the themeable interface theme themselves, action
 * menus get their icons tinted, and search views get new text, hint and icon colors. A delegate
 * filter can keep chosen menu items untinted. The toolbar applies WHITE during construction. When
 * a child is added or removed, it re-runs the last theme on the main dispatcher, so views added
 * later pick it up too.
 */
package com.garvira.android.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.forEachDescendant
import com.garvira.android.extensions.tintDrawableWithStateList
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ReaderThemeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.resources.ColorIds
import app.resources.ViewIds

class ThemableToolbar constructor(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs),
    ReaderThemeable {

    /**
     * Last applied theme; the init block sets it to WHITE during construction.
     */
    private var readerTheme: ReaderTheme? = null

    /**
     * accepts defaults to true, so an implementation that overrides nothing keeps every icon
     * tinted.
     */
    interface ToolbarItemFilter {
        fun accepts(itemId: Int): Boolean = true;
    }

    /**
     * When null, every menu item icon is tinted.
     */
    var delegate: ToolbarItemFilter? = null

    init {
        applyTheme(ReaderTheme.WHITE)
    }

    /**
     * Does nothing when the menu view has no menu or the theme's color resource resolves to null.
     */
    private fun tintMenu(view: ActionMenuView, readerTheme: ReaderTheme) {
        val menu = view.menu ?: return
        val tintColorStateList = ContextCompat.getColorStateList(context, readerTheme.backgroundColorRes) ?: return

        // Tint menu item icons, skipping the ones the delegate rejects
        menu.size().also {
            (0 until it).forEach { i ->
                val item: MenuItem = menu.getItem(i) ?: return@forEach
                // Compared with false so that a null delegate, which yields null, still lets the
                // item be tinted.
                if (delegate?.accepts(item.itemId) == false) return@forEach
                // Items without an icon keep a null icon.
                item.icon = item.icon?.tintDrawableWithStateList(tintColorStateList)
            }
        }
    }

    /**
     * Any of the searched subviews that is not found is skipped.
     */
    private fun tintSearchView(view: SearchView, readerTheme: ReaderTheme) {
        val textView = view.findViewById<TextView>(ViewIds.search_src_text)
        textView?.also {
            // Text is white on dark themes and base black otherwise.
            val textColor = ContextCompat.getColor(it.context, if (readerTheme.isDark) ColorIds.color_white else ColorIds.color_app_base_black)
            textView.setTextColor(textColor)
            // Only BLACK gets the dark-theme gray hint, so another dark theme still uses the light
            // gray.
            val hintColor = ContextCompat.getColor(it.context, if (readerTheme == ReaderTheme.BLACK)
                ColorIds.color_app_borders_gray_dark_theme
            else
                ColorIds.color_app_borders_gray
            )
            textView.setHintTextColor(hintColor)
        }

        ContextCompat.getColorStateList(context, readerTheme.backgroundColorRes)?.also { tintColorStateList ->
            val iconView = view.findViewById<ImageView>(ViewIds.search_close_btn)
            iconView?.also {
                it.drawable?.also { searchIconTintedDrawable ->
                    it.setImageDrawable(searchIconTintedDrawable.tintDrawableWithStateList(tintColorStateList))
                }
            }
        }

        // Its background is made transparent, which removes the plate's underline.
        val searchUnderline = view.findViewById<View>(ViewIds.search_plate)
        searchUnderline?.also {
            it.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun applyTheme(readerTheme: ReaderTheme) {
        this.readerTheme = readerTheme

        // The tinted copy replaces the icon; with no icon, or a null color list, nothing changes.
        ContextCompat.getColorStateList(context, readerTheme.backgroundColorRes)?.also { tintColorStateList ->
            // Tint toolbar navigation icon
            navigationIcon = navigationIcon?.tintDrawableWithStateList(tintColorStateList)
        }

        // ReaderThemeable is checked first, so a themeable ActionMenuView or SearchView subclass
        // themes itself and is not also tinted here.
        forEachDescendant { view ->
            if (view is ReaderThemeable) {
                view.applyTheme(readerTheme)
            } else if (view is ActionMenuView) {
                tintMenu(view, readerTheme)
            } else if (view is SearchView) {
                tintSearchView(view, readerTheme)
            }
        }
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)

        // Launched on the main dispatcher, so the re-theme runs after this callback returns; each
        // add or remove re-themes the whole tree.
        GlobalScope.launch(Dispatchers.Main) {
            readerTheme?.let {
                applyTheme(it)
            }
        }
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)

        // Same deferred re-theme as for an added child, so the remaining views are themed again
        // once the removal has finished.
        GlobalScope.launch(Dispatchers.Main) {
            readerTheme?.let {
                applyTheme(it)
            }
        }
    }
}
