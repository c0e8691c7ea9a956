package com.garvira.android.ui

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.annotation.StringRes
import com.garvira.android.extensions.layoutInflater
import java.util.Locale
import app.resources.ResourceIds
import app.resources.StringIds

/**
 * A list adapter for populating a list of locales.
 *
 * @param selectedLocale Nullable [Locale]: optional selected locale.
 * @param topLocale Nullable [Locale]: optional locale to be placed atop the list, separated from the
 * rest of the list by a separator.
 * @param topIndicatorResId [StringRes]: string resource ID for the application specific
 * (or even per user preference) indication for the top locale, such as "default" or "user settings".
 * Default value is 0 to indicate that the top locale won't have an indicator appended to its name.
 * @param preferredLocales [List] of preferred locales that will be placed near the top of the list.
 * Any entry equal to topLocale is left out.
 * @param otherLocales [List] of other locales that will be placed near the bottom of the list.
 * Entries equal to topLocale or contained in preferredLocales are left out.
 * @constructor Create a list adapter for displaying a list of locales.
 */
class LocaleListAdapter(
    private val selectedLocale: Locale? = null,
    private val topLocale: Locale? = null,
    @StringRes private val topIndicatorResId: Int = 0,
    preferredLocales: List<Locale> = emptyList(),
    otherLocales: List<Locale> = emptyList()
) : BaseAdapter(), Filterable {
  /**
   * List of preferred locales near the top.
   */
  private val preferredLocales = preferredLocales.filterNot { locale -> locale == topLocale }

  /**
   * List of locales near the bottom.
   */
  private val otherLocales = otherLocales.filterNot { locale ->
    locale == topLocale || preferredLocales.contains(locale)
  }

  /**
   * Rows are: top locale plus its separator, then preferred locales plus one separator if any,
   * then the others. Example: top set, 2 preferred, 3 others gives 2 + 3 + 3 = 8.
   */
  override fun getCount(): Int {
    return (if (topLocale != null) 2 else 0) +
        (if (preferredLocales.any()) preferredLocales.size + 1 else 0) +
        otherLocales.size
  }

  override fun getFilter(): Filter = LocaleFilter()

  override fun getItem(position: Int): Any {
    var localPosition: Int = position

    if (topLocale != null) {
      if (localPosition == 0) {
        // Return the top locale.
        return topLocale
      }

      if (localPosition == 1) {
        // Unit marks a separator row. getView never casts it, because separators return before
        // getItem is called.
        return Unit
      }

      // Rebase the index so that 0 is the first row after the top section.
      localPosition -= 2
    }

    if (preferredLocales.any()) {
      if (localPosition < preferredLocales.size) {
        return preferredLocales[localPosition]
      }

      if (localPosition == preferredLocales.size) {
        return Unit
      }

      localPosition -= preferredLocales.size + 1
    }

    // A position past the last row throws IndexOutOfBoundsException here.
    return otherLocales[localPosition]
  } // End of getItem

  override fun getItemId(position: Int): Long = position.toLong()

  override fun getItemViewType(position: Int): Int {
    fun getViewType(locale: Locale): Int =
        if (locale == selectedLocale) {
          LocaleItemType.LABEL_ACTIVE
        } else {
          LocaleItemType.LABEL_DEFAULT
        }.ordinal

    var localPosition: Int = position
    var locale: Locale? = null

    if (topLocale != null) {
      if (localPosition == 0) {
        locale = topLocale
      } else if (localPosition == 1) {
        return LocaleItemType.SEPARATOR.ordinal
      } else {
        localPosition -= 2
      }
    }

    // Either position 0 matched the top locale, or there is no preferred section, so the remaining
    // index points straight into otherLocales.
    if (locale != null || !preferredLocales.any()) {
      return getViewType(locale ?: otherLocales[localPosition])
    }

    if (localPosition < preferredLocales.size) {
      return getViewType(preferredLocales[localPosition])
    }

    if (localPosition == preferredLocales.size) {
      return LocaleItemType.SEPARATOR.ordinal
    }

    localPosition -= preferredLocales.size + 1
    return getViewType(otherLocales[localPosition])
  } // End of getItemViewType

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    var view = convertView
    val context = parent.context
    // View types are enum ordinals, which is why getViewTypeCount returns the number of enum
    // values.
    val itemType = LocaleItemType.values()[getItemViewType(position)]

    if (itemType == LocaleItemType.SEPARATOR) {
      if (view == null) {
        view = context.layoutInflater.inflate(ResourceIds.locale_separator_view, parent, false)
      }

      return view
    }

    // The tag records which layout a recycled view came from. An untagged or mismatched view is
    // inflated again rather than reused with the wrong style.
    if (itemType !== view?.tag) {
      view = context.layoutInflater.inflate(
          when (itemType) {
            LocaleItemType.LABEL_ACTIVE -> ResourceIds.locale_item_active
            LocaleItemType.LABEL_DEFAULT -> ResourceIds.locale_item_default
            // Unreachable: separators returned above.
            LocaleItemType.SEPARATOR -> throw IllegalStateException()
          }, parent, false
      )

      view.tag = itemType
    }

    // Both item layouts must have a TextView as their root, or this cast throws.
    val textView: TextView = view as TextView
    val item: Locale = getItem(position) as Locale
    var name: String = item.displayName.capitalize()

    // The indicator is appended only to the top locale, and only when a resource was given. The
    // name and the indicator text are the format arguments of locale_with_indicator.
    if ((item == topLocale) && (topIndicatorResId != 0)) {
      name = context.getString(
        StringIds.locale_with_indicator,
        name,
        context.getString(topIndicatorResId)
      )
    }

    textView.text = name
    return textView
  } // End of getView

  override fun getViewTypeCount(): Int = LocaleItemType.values().size

  /**
   * A type of locale item.
   */
  enum class LocaleItemType {
    /**
     * Label indicating that this is the selected locale.
     */
    LABEL_ACTIVE,

    /**
     * Label for a locale that is not the selected one.
     */
    LABEL_DEFAULT,

    /**
     * Separator between sections of the locale list.
     */
    SEPARATOR
  } // End of enum class LocaleItemType

  /**
   * A filter that performs no filtering; it only converts locales to their display names.
   */
  class LocaleFilter internal constructor() : Filter() {
    /**
     * Filtering never changes the list: performFiltering returns empty results and publishResults
     * does nothing. Only this conversion is used. Anything that is not a Locale, such as a
     * separator's Unit, becomes an empty string.
     */
    @SuppressLint("DefaultLocale")
    override fun convertResultToString(resultValue: Any?): CharSequence {
      val locale = resultValue as? Locale
      return locale?.displayName?.capitalize() ?: ""
    }

    override fun performFiltering(constraint: CharSequence?): FilterResults {
      // No filtering is performed.
      return FilterResults()
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
      // No-op.
    }
  } // End of class LocaleFilter
} // End of class LocaleListAdapter
