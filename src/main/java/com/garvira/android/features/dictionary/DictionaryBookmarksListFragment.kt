/*
 * Shows a paged list of dictionary bookmarks, either the user's own or those of one course, with a
 * letter fast scroller beside it. The choice is a Mode stored as JSON in the fragment arguments.
 * readMode decodes it once for the lazily built controller, and again on every onStart to dispatch
 * that mode's fetch action. The controller maps app state to a three-state hasItems flag that
 * picks the header, and it builds one DictionaryBookmarkCell per paged item. onViewCreated adds
 * uniform spacing and wires the fast scroller, which labels rows by the first letter of each
 * bookmark's query.
 */
package com.garvira.android.features.dictionary

import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import app.auth.AppConfig
import com.garvira.android.R
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.components.LoadingCell
import com.garvira.android.extensions.JsonTypeAdapter
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.putJson
import com.garvira.android.extensions.stripDiacritics
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.DictionaryKey
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import com.google.gson.reflect.TypeToken
import com.reddit.indicatorfastscroll.FastScrollItemIndicator
import com.reddit.indicatorfastscroll.FastScrollerThumbView
import com.reddit.indicatorfastscroll.FastScrollerView

/**
 * "kind" is handed to the base adapter and matches the private kind field that each Mode passes to
 * its constructor.
 */
private object ModeAdapter : JsonTypeAdapter<DictionaryBookmarksListFragment.Mode>("kind") {
  override fun readObject(json: JsonObject, type: String): DictionaryBookmarksListFragment.Mode {
    // "user" maps to the UserMode singleton. "course" is decoded by a plain Gson so that courseId
    // is filled in. Any other kind throws IllegalArgumentException.
    return when (type) {
      "user" -> DictionaryBookmarksListFragment.Mode.UserMode
      "course" -> Gson().fromJson(json, DictionaryBookmarksListFragment.Mode.CourseMode::class.java)
      else -> throw IllegalArgumentException()
    }
  }
}

class DictionaryBookmarksListFragment : EpoxyFragment(R.layout.feature_dictionary_bookmarks_list), DictionaryLinkListener {

  @JsonAdapter(ModeAdapter::class)
  @Keep
  sealed class Mode(private val kind: String) {
    /**
     * This returns null when the state holds no bookmark count yet, and the controller shows that
     * case as loading.
     */
    abstract fun hasItems(state: AppState): Boolean?
    abstract fun buildDataSourceFactory(owner: LifecycleOwner): DataSource.Factory<Int, DictionaryBookmark>
    abstract fun buildFetchAction(): tw.geothings.rekotlin.Action
    @get:StringRes
    abstract val noDataMessageResId: Int

    object UserMode : Mode("user") {
      override val noDataMessageResId: Int
        get() = R.string.feature_dictionary_bookmarks_empty_user
      override fun buildDataSourceFactory(owner: LifecycleOwner): PagedDataSourceFactory<DictionaryBookmark> {
        return PagedListings.dictionaryUserBookmarks(owner)
      }
      override fun buildFetchAction(): DictionaryRequests.FetchUserBookmarks {
        return DictionaryRequests.FetchUserBookmarks(0, 10)
      }
      override fun hasItems(state: AppState): Boolean? {
        return state.dictionary.userBookmarks?.totalCount?.hasAny
      }
    }

    class CourseMode(val courseId: String) : Mode("course") {
      override val noDataMessageResId: Int
        get() = R.string.feature_dictionary_bookmarks_empty_course
      override fun buildDataSourceFactory(owner: LifecycleOwner): PagedDataSourceFactory<DictionaryBookmark> {
        return PagedListings.courseBookmarks(owner, courseId)
      }
      override fun buildFetchAction(): tw.geothings.rekotlin.Action {
        return DictionaryRequests.FetchCourseBookmarks(courseId)
      }
      override fun hasItems(state: AppState): Boolean? {
        // Course bookmarks are keyed by courseId, so a course with no entry yet gives null.
        return state.dictionary.courseBookmarks[courseId]?.totalCount?.hasAny
      }
      /**
       * Equality and hashing use only courseId, so two separately decoded modes for the same
       * course compare equal.
       */
      override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CourseMode) return false
        if (courseId != other.courseId) return false
        return true
      }
      override fun hashCode(): Int {
        return courseId.hashCode()
      }
      override fun toString(): String {
        return "Course(courseId=$courseId)"
      }
    }
  }

  companion object {
    /**
     * The mode is written under the "mode" key, and readMode reads that same key back, so the two
     * must stay in step.
     */
    fun createFragment(mode: Mode): DictionaryBookmarksListFragment {
      val fragment = DictionaryBookmarksListFragment()
      fragment.arguments = Bundle().apply {
        putJson("mode", mode)
      }
      return fragment
    }
  }

  // The mode is stored as JSON in the arguments; a missing or unreadable mode is a programming error
  private fun readMode(): Mode {
    val arguments = arguments
    if (arguments != null) {
      val json = arguments.getString("mode", null)
      val mode: Mode? = if (json != null) {
        // The TypeToken targets Mode itself, so Gson uses the @JsonAdapter on Mode, and
        // ModeAdapter picks the concrete subclass.
        AppConfig.gson.create().fromJson(json, object : TypeToken<Mode>() {}.type)
      } else {
        null
      }
      if (mode != null) return mode
    }
    // This is reached when the arguments are null, when the "mode" key is absent, or when the JSON
    // decodes to null.
    throw IllegalStateException()
  }

  class EpoxyController(
    owner: LifecycleOwner,
    private val mode: Mode,
    private val fragmentManager: FragmentManager,
    private val dictionaryPanelListener: DictionaryLinkListener?
  ) : BaseConnectedPagedEpoxyController<DictionaryBookmarksListFragment.EpoxyController.Props, DictionaryBookmark>(owner) {

    /**
     * Props compares by value on hasItems alone, so states that yield the same flag give equal
     * Props.
     */
    class Props(val hasItems: Boolean?) {
      override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Props) return false
        if (hasItems != other.hasItems) return false
        return true
      }
      override fun hashCode(): Int {
        return hasItems?.hashCode() ?: 0
      }
      override fun toString(): String {
        return "Props(hasItems=$hasItems)"
      }
      companion object {
        fun create(state: AppState, mode: Mode): Props {
          return Props(mode.hasItems(state))
        }
      }
    }

    override fun mapStateToProps(state: AppState): Props {
      return Props.create(state, mode)
    }

    override fun buildDataSourceFactory(): DataSource.Factory<Int, DictionaryBookmark> {
      return mode.buildDataSourceFactory(owner)
    }

    /**
     * hasItems chooses the header: true adds nothing, false adds the mode's empty placeholder, and
     * null adds a loading cell. For example, a course with no entry in courseBookmarks gives null
     * and shows the loading indicator.
     */
    override fun addHeaderModels(currentPosition: Int) {
      super.addHeaderModels(currentPosition)
      val hasItems = props.hasItems
      val model: EpoxyModel<out View> = when (hasItems) {
        true -> {
          // no-op
          return
        }
        false -> {
          EmptyDataSourcePlaceholder.PlaceholderModel(
            EmptyDataSourcePlaceholder.PlaceholderData(
              subtitleResId = mode.noDataMessageResId,
              imageResId = R.drawable.feature_dictionary_bookmarks_empty
            )
          )
        }
        null -> {
          LoadingCell("LoadingIndicator")
        }
      }
      model.addTo(this)
    }

    override fun buildItemModel(currentPosition: Int, item: DictionaryBookmark?): EpoxyModel<*> {
      // Paging placeholders arrive as null items, and any of them here would throw
      // IllegalArgumentException.
      require(item != null)
      // The courseId is passed only in course mode; user mode passes null.
      val model = DictionaryBookmarkCell(
        owner,
        item,
        (mode as? Mode.CourseMode)?.courseId,
        fragmentManager,
        dictionaryPanelListener
      ).id(item.toString())
      return model
    }
  }

  /**
   * The controller is built lazily, so readMode runs only once the arguments are in place. It is
   * built once, and createController returns that same instance each time.
   */
  private val controller by lazy {
    EpoxyController(this, readMode(), childFragmentManager, this)
  }

  override fun createController(): EpoxyController {
    return controller
  }

  override val recyclerView: RecyclerView?
    get() = view?.findViewById(R.id.recyclerView)

  override fun onStart() {
    super.onStart()
    // The mode is decoded again here, and its fetch action is dispatched each time the fragment
    // starts.
    store.dispatch(readMode().buildFetchAction())
  }

  override fun onLinkClick(dictionaryKey: DictionaryKey.Dictionary) {
    // Define is dispatched before the dialog is shown, so the lookup is already requested when the
    // dialog opens.
    store.dispatch(DictionaryRequests.Define(dictionaryKey, null))
    DictionaryDialogFragment.newInstance(dictionaryKey).show(parentFragmentManager, null)
  }

  private fun getFastScrollItemIndicator(itemPosition: Int): FastScrollItemIndicator? {
    // Rows whose model is not a DictionaryBookmarkCell, such as the loading or placeholder header,
    // get no indicator.
    val bookmark = createController().adapter.getModelAtPosition(itemPosition) as? DictionaryBookmarkCell
      ?: return null
    val firstLetter = bookmark.bookmark.query.text.stripDiacritics().firstOrNull()
    // Query text that is empty after stripDiacritics gives null, so no indicator is shown for that
    // row.
    val character = firstLetter?.uppercaseChar()?.toString() ?: return null
    return FastScrollItemIndicator.Text(character)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
    recyclerView.addItemDecoration(GridSpacingDecoration().apply {
      offsetProvider = object : GridSpacingDecoration.OffsetProvider {
        // Every position gets the same offsets, whatever its view type, span index or span size.
        override fun getOffsets(adapterPosition: Int, viewType: Int, spanIndex: Int, spanSize: Int, spanCount: Int): GridSpacingDecoration.Offsets {
          return GridSpacingDecoration.Offsets(
            view.context.dpToPx(16f).toDouble(),
            0.0,
            view.resources.getDimension(R.dimen.gap_medium).toDouble(),
            view.context.dpToPx(16f).toDouble()
          )
        }
      }
    })
    view.findViewById<FastScrollerView>(R.id.fastScrollerView).apply {
      setupWithRecyclerView(
        recyclerView,
        ::getFastScrollItemIndicator
      )
      // The built-in scroller is turned off. Jumping happens only in the callback below, which
      // also records a named event.
      useDefaultScroller = false
      itemIndicatorSelectedCallbacks += object : FastScrollerView.ItemIndicatorSelectedCallback {
        override fun onItemIndicatorSelected(indicator: FastScrollItemIndicator, indicatorCenterY: Int, itemPosition: Int) {
          eventReporter.trackNamedEvent("Click Dictionary Quick Jump")
          recyclerView.scrollToPosition(itemPosition)
        }
      }
    }
    // The thumb is bound to the same FastScrollerView, looked up again by id, so it follows the
    // indicator selection.
    view.findViewById<FastScrollerThumbView>(R.id.thumbView)
      .setupWithFastScroller(view.findViewById<FastScrollerView>(R.id.fastScrollerView))
  }
}
