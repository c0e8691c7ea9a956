/*
 * Shows one dictionary entry, either as a popup or as a list cell, with its headword, speech, web
 * search, a bookmark toggle, back/forward history and tabs for definitions and synonyms. The
 * current key comes from a DictionaryNavigationStack, either restored from saved state or seeded
 * from the arguments. mapStateToProps turns that key and the store into Props, and render maps
 * Props to visibility and click handlers. Link taps from the child tab fragments come back through
 * onLinkClick, which forwards them to an outer listener or pushes the key onto the stack and
 * dispatches Define; each stack change invalidates the subscription.
 */
package com.garvira.android.features.dictionary

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.auth.AppConfig
import app.auth.AppDependencies
import com.garvira.android.extensions.getStringResourceByName
import com.garvira.android.extensions.putDictionaryKey
import com.garvira.android.extensions.putNavigationStack
import com.garvira.android.extensions.putPostingContext
import com.garvira.android.extensions.readDictionaryKey
import com.garvira.android.extensions.readPostingContext
import com.garvira.android.extensions.webSearch
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryEntry
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.PostingContext
import com.garvira.android.models.getDefinitionsCount
import com.garvira.android.models.getSynonymsCount
import com.garvira.android.ui.base.StoreFragment
import com.garvira.android.ui.base.TabRenderer
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken
import java.util.Locale
import kotlin.random.Random
import com.garvira.android.R
import speech.SpeechUtterance

class DictionaryEntryFragment :
  StoreFragment<DictionaryEntryFragment.Props>(R.layout.fragment_dictionary), DictionaryLinkListener {

  enum class DictionaryTab : TabRenderer.TabType {
    DEFINITIONS,
    SYNONYMS
  }

  class Props(
    key: DictionaryKey.Dictionary,
    normalKey: DictionaryKey.Dictionary?,
    entry: DictionaryEntry?,
    isBookmarked: Boolean?,
  ) {
    val key: DictionaryKey.Dictionary
    val normalKey: DictionaryKey.Dictionary?
    val isBookmarked: Boolean?
    val entry: DictionaryEntry?

    init {
      this.key = key
      this.entry = entry
      this.normalKey = normalKey
      this.isBookmarked = isBookmarked
    }

    companion object Factory {
      fun create(state: AppState, key: DictionaryKey.Dictionary): Props {
        val entry = state.dictionary.entries[key]
        // normalKey uses the word the loaded entry reports, with the requested language tag, so
        // bookmarks and the displayed headword follow the entry rather than the typed query. It
        // stays null until the entry exists.
        val normalKey = if (entry != null) DictionaryKey.Dictionary(entry.word, key.languageTag) else null
        // Compared against normalKey, not the requested key. With no bookmark list this yields
        // false, so create never leaves isBookmarked null.
        val isBookmarked = state.dictionary.userBookmarks
          ?.items?.any { item -> item.query.key == normalKey } ?: false
        return Props(
          key = key,
          normalKey = normalKey,
          entry = entry,
          isBookmarked = isBookmarked,
        )
      }
    }

    /**
     * Value equality over all four fields lets two Props read from unchanged state compare equal.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other == null || other !is Props) return false

      if (key != other.key) return false
      if (normalKey != other.normalKey) return false
      if (entry != other.entry) return false
      if (isBookmarked != other.isBookmarked) return false

      return true
    }

    override fun hashCode(): Int {
      // Combines the same four fields as equals using the multiply-by-31 scheme, with null fields
      // counting as 0, so equal Props hash alike.
      var result = key.hashCode()
      result = 31 * result + (normalKey?.hashCode() ?: 0)
      result = 31 * result + (entry?.hashCode() ?: 0)
      result = 31 * result + (isBookmarked?.hashCode() ?: 0)
      return result
    }

    override fun toString(): String {
      return "Props(" +
        "key=$key, " +
        "normalKey=$normalKey, " +
        "entry=$entry, " +
        "isBookmarked=$isBookmarked" +
        ")"
    }
  }

  /**
   * Stored in the arguments by enum name and read back by mode. CELL asks before removing a
   * bookmark and lets the scroll view wrap its content; POPUP does neither.
   */
  enum class DisplayMode {
    CELL,
    POPUP;

    val isCell: Boolean
      get() {
        return this == CELL
      }
  }

  /**
   * When set, link taps go to this listener instead of navigating inside this fragment.
   */
  private var listener: DictionaryLinkListener? = null
  private var navigationStack = DictionaryNavigationStack()
  private val tabHost: TabHostImpl by lazy { TabHostImpl(this) }
  /**
   * goBack and goForward only move the stack and dispatch no Define, so the entry shown is
   * whatever the store already holds for that key.
   */
  private fun goBack() {
    setNavigationStack(navigationStack.back())
  }

  private fun goForward() {
    setNavigationStack(navigationStack.forward())
  }

  private fun confirmRemoveBookmark(dictionary: DictionaryKey.Dictionary, context: Context) {
    // Only CELL mode asks for confirmation; in POPUP mode the first tap removes the bookmark.
    if (mode.isCell) {
      val alert = AlertDialog.Builder(context)
      alert.setMessage(R.string.dictionary_remove_bookmark_confirmation)
      alert.setPositiveButton(R.string.remove) { dialog, whichButton ->
        removeBookmark(dictionary)
      }
      alert.setNegativeButton(R.string.cancel, null)
      alert.show()
    } else {
      removeBookmark(dictionary)
    }
  }

  private fun removeBookmark(dictionary: DictionaryKey.Dictionary) {
    eventReporter.trackNamedEvent("Remove Definition Bookmark")
    store.dispatch(DictionaryRequests.RemoveBookmark(dictionary))
  }

  /**
   * Every key change goes through here. Invalidating the subscription makes mapStateToProps
   * re-read requireKey, and lifecycleHelper is refreshed when one is present.
   */
  private fun setNavigationStack(value: DictionaryNavigationStack) {
    navigationStack = value
    invalidateSubscription()
    lifecycleHelper?.refresh()
  }

  internal fun requireKey(): DictionaryKey.Dictionary {
    // Throws until a stack with a current key is installed, including when the arguments carried
    // no key.
    return navigationStack.currentKey ?: throw IllegalStateException()
  }

  private val mode: DisplayMode
    get() {
      // A missing argument throws IllegalStateException, and valueOf throws
      // IllegalArgumentException for any name other than CELL or POPUP.
      val mode = arguments?.getString(EXTRA_CONTIGUOUS_MODE)
      if (mode != null) {
        return DisplayMode.valueOf(mode)
      }
      throw IllegalStateException()
    }
  private val postingContext: PostingContext?
    get() = arguments?.readPostingContext()
  /**
   * Passed to the definitions tab to decide whether it starts collapsed. Throws if the fragment
   * has no arguments.
   */
  private val isExpanded: Boolean
    get() = (arguments ?: throw IllegalStateException()).getBoolean(EXTRA_CONTIGUOUS_IS_EXPANDED)

  fun setListener(listener: DictionaryLinkListener?) {
    this.listener = listener
  }

  override fun render(props: Props, priorProps: Props?) {
    view?.let { view ->
      val entry = props.entry
      // An entry without etymologies shows the not-found layout
      if (entry != null && entry.etymologies?.none() != false) {
        view.findViewById<ConstraintLayout>(R.id.notFoundLayout)
          .visibility = View.VISIBLE
        view.findViewById<MaterialButton>(R.id.notFoundWebSearchButton)
          .setOnClickListener { view1: View? ->
            eventReporter.trackNamedEvent("Search Defined Text")
            view.context.webSearch(entry.word)
          }
        view.findViewById<ScrollView>(R.id.scrollView)
          .visibility = View.GONE
        return
      }
      // Reached when the entry is still loading (null) or has etymologies. Null etymologies
      // already went to the not-found branch above, because the null-safe none() then gives null,
      // and null != false is true.
      view.findViewById<ScrollView>(R.id.scrollView)
        .visibility = View.VISIBLE
      view.findViewById<ConstraintLayout>(R.id.notFoundLayout)
        .visibility = View.GONE
      val key = props.key
      val normalKey = props.normalKey
      // Once the entry has loaded, its own word is preferred, so the title, speech and web search
      // can differ from the requested text.
      val word = normalKey?.word ?: key.word
      (view.findViewById<View>(R.id.wordTextView) as TextView)
        .text = word
      (view.findViewById<View>(R.id.listenButton) as MaterialButton)
        .setOnClickListener {
          eventReporter.trackNamedEvent("Listen to Defined Text")
          val engine = AppDependencies.requireSpeechEngine()
          // Each utterance gets a random id, and the locale is built from the key's BCP 47
          // language tag.
          engine.speak(
            listOf(
              SpeechUtterance(
                Random.nextInt(),
                word
              )
            ),
            Locale.forLanguageTag((key.languageTag)),
            null)
        }
      // The history buttons appear only when there is history in either direction, and each is
      // enabled for its own direction. Right after following a link, back is enabled and forward
      // is disabled.
      if (navigationStack.hasBackward() || navigationStack.hasForward()) {
        view.findViewById<ImageButton>(R.id.backButton)
          .isEnabled = navigationStack.hasBackward()
        view.findViewById<ImageButton>(R.id.backButton)
          .visibility = View.VISIBLE
        view.findViewById<ImageButton>(R.id.forwardButton)
          .isEnabled = navigationStack.hasForward()
        view.findViewById<ImageButton>(R.id.forwardButton)
          .visibility = View.VISIBLE
      } else {
        view.findViewById<ImageButton>(R.id.backButton)
          .visibility = View.GONE
        view.findViewById<ImageButton>(R.id.forwardButton)
          .visibility = View.GONE
      }
      val isBookmarked = props.isBookmarked
      val clickHandler: View.OnClickListener?
      val bookmarkButton = view.findViewById<ImageButton>(R.id.bookmarkButton)
      // Remove is offered only for a confirmed bookmark that has a normalized key. Add needs
      // isBookmarked false plus both normalKey and entry. Any other case, such as while loading,
      // gets no handler.
      if (isBookmarked != null && isBookmarked && props.normalKey != null) {
        bookmarkButton.setImageResource(R.drawable.ic_bookmark_filled)
        bookmarkButton.contentDescription = getString(R.string.dictionary_remove_bookmark)
        TooltipCompat.setTooltipText(bookmarkButton, getString(R.string.dictionary_remove_bookmark))
        clickHandler = View.OnClickListener { v: View? ->
          confirmRemoveBookmark(props.normalKey, view.context)
        }
      } else {
        bookmarkButton.setImageResource(R.drawable.ic_bookmark_outline)
        bookmarkButton.contentDescription = getString(R.string.dictionary_add_bookmark)
        TooltipCompat.setTooltipText(bookmarkButton, getString(R.string.dictionary_add_bookmark))
        if (isBookmarked != null && !isBookmarked && props.normalKey != null && props.entry != null) {
          clickHandler = View.OnClickListener { v: View? ->
            eventReporter.trackNamedEvent("Add Definition Bookmark")
            store.dispatch(DictionaryRequests.AddBookmark(props.normalKey, props.entry))
          }
        } else {
          clickHandler = null
        }
      }
      bookmarkButton.setOnClickListener(clickHandler)
      // Enablement follows the handler: after setOnClickListener(null) no listener remains, so the
      // button is disabled but still shown.
      bookmarkButton.isEnabled = bookmarkButton.hasOnClickListeners()
      bookmarkButton.visibility = View.VISIBLE
      val webSearchButton = view.findViewById<MaterialButton>(R.id.webSearchButton)
      webSearchButton.setOnClickListener { v: View? ->
        eventReporter.trackNamedEvent("Search Defined Text")
        view.context.webSearch(word)
      }
      // A null entry means the Define request is still pending, so a spinner replaces the tabs.
      if (props.entry == null) {
        view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        view.findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
        view.findViewById<FrameLayout>(R.id.tabContainer).visibility = View.GONE
      } else {
        view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        view.findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
        view.findViewById<FrameLayout>(R.id.tabContainer).visibility = View.VISIBLE
      }
    }
  }

  override fun onLinkClick(dictionaryKey: DictionaryKey.Dictionary) {
    eventReporter.trackNamedEvent("Click Dictionary Link")
    // An outer listener takes over when present. Otherwise the new key becomes the current history
    // entry, and its definition is requested with the same posting context.
    if (listener != null) {
      listener!!.onLinkClick(dictionaryKey)
    } else {
      setNavigationStack(navigationStack.navigateTo(dictionaryKey))
      store.dispatch(DictionaryRequests.Define(dictionaryKey, postingContext))
    }
  }

  override val lifecycleCallbacks: TabRenderer.Provider
    get() = tabHost

  override fun onSaveInstanceState(outState: Bundle) {
    // Saves the history so it survives recreation; onViewCreated reads it back as a JSON string
    // under the same key.
    outState.putNavigationStack(
      key = "navigation_stack",
      value = navigationStack,
    )
  }

  override fun onStart() {
    super.onStart()
    // Requests the current key on every start. onViewCreated has already installed the stack
    // earlier in the fragment lifecycle, so requireKey has a key here.
    store.dispatch(
      DictionaryRequests.Define(
        key = requireKey(),
        postingContext = postingContext,
      )
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // A saved stack takes priority over the arguments, keeping back and forward history after
    // recreation. Otherwise history starts with only the argument key.
    val navigationStackJson = savedInstanceState?.getString("navigation_stack", null)
    val navigationStack: DictionaryNavigationStack? =
      if (navigationStackJson == null) {
        null
      } else {
        AppConfig.gson.create().fromJson<DictionaryNavigationStack>(
          navigationStackJson,
          object : TypeToken<DictionaryNavigationStack>() {}.type)
      }
    setNavigationStack(
      navigationStack ?: DictionaryNavigationStack(
        currentKey = arguments?.readDictionaryKey()))
    view.setBackgroundResource(0)
    // In a list cell, the scroll view wraps its content instead of keeping its layout height.
    if (mode == DisplayMode.CELL) {
      val scrollView = view.findViewById<ScrollView>(R.id.scrollView)
      val layoutParams = scrollView.layoutParams
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
      scrollView.layoutParams = layoutParams
    }
    val backUpButton = view.findViewById<ImageButton>(R.id.backButton)
    TooltipCompat.setTooltipText(backUpButton, getString(R.string.dictionary_back))
    backUpButton.setOnClickListener { v: View? -> goBack() }
    val forwardDownButton = view.findViewById<ImageButton>(R.id.forwardButton)
    TooltipCompat.setTooltipText(forwardDownButton, getString(R.string.dictionary_forward))
    forwardDownButton.setOnClickListener { v: View? -> goForward() }
  }

  override fun mapStateToProps(state: AppState): Props {
    // Reads whichever key is current, so after each setNavigationStack invalidation the props
    // follow the new key.
    val key: DictionaryKey.Dictionary = requireKey()
    return Props.create(state, key)
  }

  /**
   * Inner so that createFragment can read the outer isExpanded and register the outer fragment as
   * the children's link listener.
   */
  inner class DictionaryTabs(private val key: DictionaryKey.Dictionary?, private val entry: DictionaryEntry?) : TabRenderer.Props {
    private val tabs: List<DictionaryTab>

    init {
      /*
       * Dynamic tab views
       * The number of tabs is dependent on the data
       */
      val synonymsCount = if (entry != null) getSynonymsCount(entry) else null
      // No tabs while the synonyms count is unknown (no entry, or a null count), only definitions
      // when there are zero synonyms, and otherwise every DictionaryTab in declaration order.
      tabs = if (synonymsCount == null) {
        emptyList()
      } else if (synonymsCount == 0) {
        listOf(DictionaryTab.DEFINITIONS)
      } else {
        DictionaryTab.values().toList()
      }
    }

    override fun getTabIcon(tabType: TabRenderer.TabType, context: Context): Drawable? {
      return super.getTabIcon(tabType, context)
    }

    override fun createFragment(tabRenderer: TabRenderer, tabType: TabRenderer.TabType): Fragment {
      // Without a key, an empty placeholder Fragment is returned.
      if (key == null) {
        return Fragment()
      }
      // The cast relies on tabTypes holding only DictionaryTab values, which tabs provides.
      return when (tabType as DictionaryTab) {
        DictionaryTab.DEFINITIONS -> {
          DictionaryDefinitionsFragment
            .newInstance(
              key,
              isExpanded,
            ).also { fragment ->
              fragment.setListener(this@DictionaryEntryFragment)
            }
        }
        DictionaryTab.SYNONYMS -> {
          DictionarySynonymsFragment.newInstance(key)
            .also { fragment -> fragment.listener = this@DictionaryEntryFragment }
        }
      }
    }

    override fun onTabSelected(tabType: TabRenderer.TabType) {
      super.onTabSelected(tabType)
    }

    override fun isReselectIgnored(tabType: TabRenderer.TabType): Boolean {
      return super.isReselectIgnored(tabType)
    }

    @StringRes
    override fun getTabTextResId(tabType: TabRenderer.TabType): Int {
      return super.getTabTextResId(tabType)
    }

    override val tabTypes: List<TabRenderer.TabType>
      get() = tabs

    override fun getTabText(tabType: TabRenderer.TabType, context: Context): CharSequence {
      // Labels stay empty until an entry with etymologies exists.
      if (entry == null) {
        return ""
      }
      if (entry.etymologies == null) {
        return ""
      }
      return when (tabType as DictionaryTab) {
        DictionaryTab.DEFINITIONS -> {
          // The count serves as both the plural quantity and the format argument, and is 0 when
          // unknown. For example, 1 selects the singular form and prints 1.
          requireContext().resources.getQuantityString(
            R.plurals.dictionary_definitions_count,
            getDefinitionsCount(entry) ?: 0,
            getDefinitionsCount(entry) ?: 0
          )
        }
  
        DictionaryTab.SYNONYMS -> {
          requireContext().resources.getQuantityString(
            R.plurals.dictionary_synonyms_count,
            getSynonymsCount(entry) ?: 0,
            getSynonymsCount(entry) ?: 0)
        }
      }
    }
  }

  companion object Factory {
    /**
     * Argument keys shared by newInstance and by the mode and isExpanded getters.
     */
    private const val EXTRA_CONTIGUOUS_MODE = "mode"
    private const val EXTRA_CONTIGUOUS_IS_EXPANDED = "is_expanded"
    fun newInstance(
      key: DictionaryKey.Dictionary,
      postingContext: PostingContext?,
      mode: DisplayMode = DisplayMode.POPUP,
      isExpanded: Boolean = true,
    ): DictionaryEntryFragment {
      val fragment = DictionaryEntryFragment()
      val arguments = Bundle()
      arguments.putDictionaryKey(key)
      arguments.putPostingContext(postingContext)
      // Stored by enum name so that mode can rebuild it with valueOf.
      arguments.putString(EXTRA_CONTIGUOUS_MODE, mode.toString())
      arguments.putBoolean(EXTRA_CONTIGUOUS_IS_EXPANDED, isExpanded)
      fragment.arguments = arguments
      return fragment
    }

    fun getPosLabel(context: Context, posTag: String): CharSequence {
      // The resource name is built from the tag, so tag noun looks up dictionary_pos_tag_noun.
      // When that lookup yields null, the generic other label is used.
      var resource: CharSequence? = context.getStringResourceByName("dictionary_pos_tag_$posTag")
      if (resource == null) {
        resource = context.getString(R.string.dictionary_pos_tag_other)
      }
      return resource
    }
  }
}
