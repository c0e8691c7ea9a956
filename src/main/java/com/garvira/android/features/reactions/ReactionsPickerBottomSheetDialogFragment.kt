/*
 * Shows an emoji and readmoji picker in a bottom sheet, with search, a skin-tone button and
 * category tabs over one grid driven by an Epoxy controller. App state is mapped to Props, and
 * render updates only the skin button image. Typing a query rebuilds the controller's search
 * results. Tapping a category scrolls the grid to that category's first item, and the column count
 * is recomputed from the grid width. Picking an emoji may log an analytics event, dispatches the
 * target's add-reaction action if there is one, and then dismisses the sheet.
 */
package com.garvira.android.features.reactions

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.extensions.clearFocusAndHideKeyboard
import com.garvira.android.extensions.getReactionTarget
import com.garvira.android.extensions.watch
import com.garvira.android.features.reactions.adapters.ReactionsPickerEpoxyController
import com.garvira.android.features.reactions.views.CategoryPicker
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.BaseStateFragment
import com.garvira.android.ui.UnpredictiveGridLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.math.floor
import skinpicker.showSkinPicker

class ReactionsPickerBottomSheetDialogFragment
: BaseStateFragment<ReactionsPickerBottomSheetDialogFragment.Props>() {

  // A null skin index means the default, unskinned emoji is shown on the skin button.
  data class Props(
    val emojiSkinIndex: Int?
  ) {
    companion object {
      fun fromState(state: AppState): Props = Props(
        emojiSkinIndex = state.reactions.emojiSkinIndex
      )
    }
  }

  // The last lambda receives the category index reported by the controller. While the first grid
  // item is still visible, tab 0 stays selected, whatever index was reported.
  private val epoxyController = ReactionsPickerEpoxyController(
    this,
    ReadmojiLibrary.getCategories(),
    EmojiLibrary.loadEmojis(),
    ::emojiDidSelect,
    { categoryIndex ->
      val isInitiallyVisible = layoutManager?.findFirstVisibleItemPosition() == 0
      view?.findViewById<CategoryPicker>(R.id.categoryPicker)?.selectedIndex = if (isInitiallyVisible) {
        0
      } else {
        categoryIndex
      }
    }
  )

  // Holds the grid's layout manager, which is assigned in setupRecyclerView. It is null before the
  // view exists, so every use goes through a safe call.
  private var layoutManager: GridLayoutManager? = null

  // Read from the fragment arguments on each access, and throws if the argument is missing.
  private val target: ReactionTarget get() =
    arguments?.getReactionTarget() ?: throw IllegalStateException()

  // Resolved once when the fragment is constructed, and throws if the library has no entry for
  // this character. Its skins drive both the skin picker and the skin button image.
  private val defaultEmoji: EmojiLibrary.Emoji = EmojiLibrary.findByChar(
    "\ud83d\udc50"
  ) ?: throw IllegalStateException()

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return super.onCreateDialog(savedInstanceState).apply {
      // The sheet is resized and expanded only once the dialog is shown, so that its bottom-sheet
      // view can be found.
      setOnShowListener { configureBottomSheet(dialog = this) }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    inflater.inflate(R.layout.fragment_reactions_picker, container, false)

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupSearch(view = view)
    setupSkinSelector(view = view)
    // The grid is set up before the category picker, so the controller has already been asked to
    // build models when the picker reads the displayed categories.
    setupRecyclerView(view = view)
    setupCategoryPicker(view = view)
  }

  override fun mapStateToProps(state: AppState): Props = Props.fromState(state)

  override fun render(newProps: Props, oldProps: Props?) {
    val view = this.view ?: return
    // The stored skin index picks an entry from the default emoji's skins. If there is no index or
    // the emoji has no skins, the plain default emoji is used.
    val emoji = newProps.emojiSkinIndex?.let { defaultEmoji.skins?.get(it) } ?: defaultEmoji
    view.findViewById<ImageButton>(R.id.skinSelectorButton).setImageResource(emoji.getDrawableResId(view.context))
  }

  private fun setupSearch(view: View) {
    val searchView = view.findViewById<SearchView>(R.id.searchView)
    // Keep the keyboard from switching to the full-screen extract UI in landscape
    val searchEditText = searchView.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
    searchEditText.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
    searchView.watch(lifecycleScope, onQueryChange = { query -> applySearch(query = query) })
  }

  private fun setupSkinSelector(view: View) {
    view.findViewById<ImageButton>(R.id.skinSelectorButton).setOnClickListener {
      val button = view.findViewById<ImageButton>(R.id.skinSelectorButton)
      showSkinPicker(defaultEmoji, button) { skinIndex: Int? ->
        store.dispatch(ReactionsActions.SetEmojiSkinIndex(skinIndex))
      }
    }
  }

  private fun updateSpanCount() {
    val view = this.view ?: return
    val recyclerViewWidth = view.findViewById<RecyclerView>(R.id.reactionsRecyclerView).width
    // Before layout the width is 0, so the current span count is kept until a later layout pass.
    if (recyclerViewWidth <= 0) return
    val spacing = view.resources.getDimension(R.dimen.reactions_picker_item_spacing)
    val columnWidth = view.resources.getDimension(R.dimen.reactions_picker_item_size) + spacing
    // With n columns, the row needs n item sizes plus n + 1 spacings. For example, a width of
    // 1000, spacing 8 and size 40 give columnWidth 48, and (1000 - 16 + 8) / 48 ≈ 20.7, which
    // floors to 20 columns.
    val spanCount = floor((recyclerViewWidth - spacing * 2f + spacing) / columnWidth).toInt()
    // The controller and the layout manager get the same count, so the span size lookup matches
    // the grid.
    epoxyController.spanCount = spanCount
    layoutManager?.spanCount = spanCount
  }

  private fun emojiDidSelect(emoji: String) {
    // Analytics are sent only for targets that have an analytics name. The type is Readmoji when
    // the readmoji library knows the character. The unicode field joins the character with its
    // English title or name, or an empty string if there is neither.
    target.analyticsName?.also { analyticsName ->
      val readmoji = ReadmojiLibrary.findByUnicode(emoji)
      val emojiEntry = EmojiLibrary.findByChar(emoji)
      eventReporter.trackNamedEvent(
        "Add Reaction",
        mapOf(
          "source" to "Picker",
          "target" to analyticsName,
          "type" to if (readmoji != null) "Readmoji" else "Emoji",
          "unicode" to "$emoji ${readmoji?.titles?.get("en") ?: emojiEntry?.meta?.get("en")?.name.orEmpty()}"
        )
      )
    }
    // If the target builds no action, nothing is dispatched, but the sheet is still dismissed.
    target.buildAddReactionAction(
      emoji,
      store.state as AppState
    )
      ?.let(store::dispatch)
    dismissAllowingStateLoss()
  }

  private fun applySearch(query: String) {
    // Category tabs make no sense for a filtered list, so they are hidden while the query is
    // non-blank.
    view?.findViewById<CategoryPicker>(R.id.categoryPicker)?.visibility = if (query.isBlank()) View.VISIBLE else View.GONE
    epoxyController.searchTitle = query
    // Readmoji matches are listed before emoji matches.
    val searchResults = ArrayList<EmojiLibrary.ComplexEmoji>()
    for (readmoji in ReadmojiLibrary.search(query)) {
      searchResults.add(EmojiLibrary.ComplexEmoji(readmoji = readmoji))
    }
    for (emoji in EmojiLibrary.search(query)) {
      searchResults.add(EmojiLibrary.ComplexEmoji(emoji = emoji))
    }
    epoxyController.searchResults = searchResults
    // Each new query starts at the top of the results.
    layoutManager?.scrollToPosition(0)
  }

  private fun setupCategoryPicker(view: View) {
    view.findViewById<CategoryPicker>(R.id.categoryPicker).setCategories(
      this,
      epoxyController.displayedCategoriesWithStartIndex.keys.toList()
    )
    // Stopping any fling first keeps the remaining scroll momentum from undoing the jump. The
    // category's first item is then placed at the top with no offset.
    view.findViewById<CategoryPicker>(R.id.categoryPicker).categoryDidSelect = { category ->
      view.findViewById<SearchView>(R.id.searchView).clearFocusAndHideKeyboard()
      view.findViewById<RecyclerView>(R.id.reactionsRecyclerView).stopScroll()
      layoutManager?.scrollToPositionWithOffset(epoxyController.getStartIndexForCategory(category), 0)
    }
  }

  private fun setupRecyclerView(view: View) {
    view.findViewById<RecyclerView>(R.id.reactionsRecyclerView).apply {
      setHasFixedSize(true)
      isDrawingCacheEnabled = true
      drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
      adapter = epoxyController.adapter
      // The grid starts with one span until updateSpanCount can measure the width.
      layoutManager = UnpredictiveGridLayoutManager(view.context, 1).apply {
        spanSizeLookup = epoxyController.spanSizeLookup
      }.also { this@ReactionsPickerBottomSheetDialogFragment.layoutManager = it }
      addItemDecoration(
        GridSpacingDecoration().apply { offsetProvider = SpanSpacingDecoration(context = view.context) }
      )
      epoxyController.requestModelBuild()
      // Starting a drag on the grid closes the search keyboard, while settling or idle states are
      // ignored.
      addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
          if (newState != RecyclerView.SCROLL_STATE_DRAGGING) return
          view.findViewById<SearchView>(R.id.searchView).clearFocusAndHideKeyboard()
        }
      })

      when {
        // If the grid is not measured yet, a one-shot listener waits for the first layout, removes
        // itself, and then sizes the columns.
        width <= 0 || height <= 0 || isLayoutRequested -> addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
          override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            v.removeOnLayoutChangeListener(this)
            updateSpanCount()
          }
        })
        else -> updateSpanCount()
      }

      // Recompute the span count after every layout pass, once the layout has settled
      addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        Handler(Looper.getMainLooper()).post { updateSpanCount() }
      }
    }
  }

  // Makes the sheet fill the parent's height and opens it fully expanded. Setting skipCollapsed
  // means a downward drag hides it instead of stopping at a collapsed height.
  private fun configureBottomSheet(dialog: Dialog) {
    val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
    val layoutParams = bottomSheet.layoutParams
    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
    bottomSheet.layoutParams = layoutParams
    (dialog as BottomSheetDialog).behavior.apply {
      skipCollapsed = true
      state = BottomSheetBehavior.STATE_EXPANDED
    }
  }

  // Adds item spacing only to items narrower than a full row. Items spanning every column, which
  // is when spanSize is at least spanCount, get zero offsets on all sides.
  private class SpanSpacingDecoration(context: Context) : GridSpacingDecoration.GridSpanSpacingProvider(
    context.resources.getDimension(R.dimen.reactions_picker_item_spacing).toDouble(),
    0.0
  ) {
    override fun getOffsets(adapterPosition: Int, viewType: Int, spanIndex: Int, spanSize: Int, spanCount: Int): GridSpacingDecoration.Offsets =
      if (spanSize < spanCount) {
        super.getOffsets(adapterPosition, viewType, spanIndex, spanSize, spanCount)
      } else {
        GridSpacingDecoration.Offsets(0.0, 0.0, 0.0, 0.0)
      }
  }
}
