/*
 * Draws one shelf summary cell in a list and keeps it in sync with AppState. A Source finds a
 * shelf's title, owner, form ids and total count in state, using a shelf id, a held shelf object,
 * or a user id plus slug. Props.create turns those lookups into display values, with at most four
 * cover URLs. In ShelfCellView, mapStateToProps builds Props and render draws the covers, title
 * and subtitle and attaches the click handler. bind applies the enabled and checked styling,
 * onViewInflated sets up cover clipping, and unbind cancels image loads.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.loadUrlAvatar
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.openShelf
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.User
import com.garvira.android.ui.base.StoreEpoxyModel
import app.auth.AppDependencies
import resources.R

class ShelfCell {
  sealed class Source {

    /**
     * Every getter reads from the state passed in and returns null when its lookup finds nothing.
     */
    abstract fun getTitle(state: AppState): String?
    abstract fun getUser(state: AppState): User?
    abstract fun listFormIds(state: AppState, limit: Int): List<String>?
    abstract fun getTotalCount(state: AppState): Int?

    data class ShelfId(val shelfId: String) : Source() {
      // The shelf is looked up again on each call, so the title and user follow changes in state.
      private fun findShelf(state: AppState): com.garvira.android.models.Shelf? = state.shelves.objects[shelfId]
      override fun getTitle(state: AppState) = findShelf(state)?.title
      override fun getUser(state: AppState) = findShelf(state)?.user
      override fun listFormIds(state: AppState, limit: Int) =
        state.shelves.formIdsInShelf[shelfId]?.items?.take(limit)
      override fun getTotalCount(state: AppState) = state.shelves.formIdsInShelf[shelfId]?.totalCount?.value
    }

    /**
     * Title and user come from the held object, so they do not change with state. Form ids and
     * count are still read from state by shelf.id.
     */
    data class Shelf(val shelf: com.garvira.android.models.Shelf) : Source() {
      override fun getTitle(state: AppState) = shelf.title
      override fun getUser(state: AppState) = shelf.user
      override fun listFormIds(state: AppState, limit: Int) =
        state.shelves.formIdsInShelf[shelf.id]?.items?.take(limit)
      override fun getTotalCount(state: AppState) = state.shelves.formIdsInShelf[shelf.id]?.totalCount?.value
    }

    /**
     * The title comes from the slug's string resource and does not depend on state. Form lists are
     * keyed first by user, then by slug.
     */
    data class Slug(val userId: String, val slug: com.garvira.android.models.Shelf.Slug) : Source() {
      override fun getTitle(state: AppState) = getAppContext().getString(slug.titleResId)
      override fun getUser(state: AppState) = state.users.objects[userId]
      override fun listFormIds(state: AppState, limit: Int) =
        state.shelves.slugUserShelves[userId]?.get(slug)?.items?.take(limit)

      override fun getTotalCount(state: AppState) =
        state.shelves.slugUserShelves[userId]?.get(slug)?.totalCount?.value
    }
  }

  data class Props(
    val title: CharSequence?,
    val owner: User?,
    // Take only the first four
    val coverImageUrls: List<String>?,
    val formCount: Int?
  ) {
    companion object PropsFactory {
      /**
       * Each form id maps to its image. A form missing from state, or one with a null image, gets
       * the fixed default cover URL. For example, 3 ids with one unloaded form give 3 URLs, one of
       * them the default.
       */
      fun create(state: AppState, source: Source) = Props(
        title = source.getTitle(state),
        owner = source.getUser(state),
        coverImageUrls = source.listFormIds(state, 4)?.map { formId ->
          state.forms.objects[formId]?.image ?: "https://assets.example/defaults/book.jpg"
        },
        formCount = source.getTotalCount(state)
      )
    }
  }

  companion object {
    /**
     * Opens the shelf the same way the source names it: by id or by slug. The route takes no
     * user, so userId goes unused.
     */
    fun defaultOnClick(source: Source, userId: String?, context: Context) {
      // The when is exhaustive over the sealed Source, so a new subclass needs a branch here.
      when (source) {
        is Source.Shelf -> context.openShelf(shelfId = source.shelf.id)
        is Source.ShelfId -> context.openShelf(shelfId = source.shelfId)
        is Source.Slug -> context.openShelf(shelfId = null, slug = source.slug)
      }
    }
  }

  data class Data(
    val source: Source,
    val showOwner: Boolean = true,
    val isEnabled: Boolean = true,
    val isChecked: Boolean? = null
  )

  class ShelfCellView(
    owner: LifecycleOwner,
    private val data: Data
  ) : StoreEpoxyModel<Props>(owner, R.layout.shelf_cell) {
    /**
     * Render's listener calls whatever handler is set when the click happens, passing the source,
     * the owner id and the view context.
     */
    var onClick: ((Source, String?, Context) -> Unit)? = ShelfCell.Companion::defaultOnClick
    /**
     * The model id comes from Data's toString, so two cells with equal Data share an id.
     */
    init { id("ShelfCell", getData().toString()) }
    fun getData() = data

    override fun bind(view: View) {
      super.bind(view)
      // A disabled cell loses its selectable background, and render also leaves it without a click
      // listener.
      if (getData().isEnabled) {
        view.setSelectableBackground()
      } else {
        view.setBackgroundResource(0)
      }

      val checked = getData().isChecked
      // A null isChecked shows the accessory image. A non-null value shows the check image,
      // activated to match the value.
      if (checked == null) {
        view.findViewById<ImageView>(R.id.checkImage).visibility = View.GONE
        view.findViewById<ImageView>(R.id.accessoryImage).visibility = View.VISIBLE
      } else {
        view.findViewById<ImageView>(R.id.checkImage).let {
          it.isActivated = checked
          it.isEnabled = getData().isEnabled
          it.visibility = View.VISIBLE
        }
        view.findViewById<ImageView>(R.id.accessoryImage).visibility = View.GONE
      }
    }

    override fun onViewInflated(view: View) {
      super.onViewInflated(view)
      // The elevation casts a shadow, and the outline from the background together with
      // clipToOutline clips the covers to the background's shape.
      view.findViewById<ConstraintLayout>(R.id.coverContainer).let {
        ViewCompat.setElevation(it, view.resources.getDimension(R.dimen.cover_elevation))
        it.outlineProvider = ViewOutlineProvider.BACKGROUND
        it.clipToOutline = true
      }
    }

    override fun unbind(view: View) {
      // Pending loads are cancelled on all five cover views, so a reused view does not receive
      // images from an earlier shelf.
      AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(R.id.coverImage1))
      AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(R.id.coverImage2))
      AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(R.id.coverImage3))
      AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(R.id.coverImage4))
      AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(R.id.fullCoverImage))
      view.setOnClickListener(null)
      super.unbind(view)
    }

    override fun mapStateToProps(state: AppState) = Props.create(state, getData().source)

    override fun render(props: Props, previousProps: Props?, view: View) {
      // Covers are reloaded only when the URL list changes. If both lists are null, the views are
      // left untouched.
      if (props.coverImageUrls != previousProps?.coverImageUrls) {
        val covers = listOf<ImageView>(
            view.findViewById<ImageView>(R.id.coverImage1),
            view.findViewById(R.id.coverImage2),
            view.findViewById(R.id.coverImage3),
            view.findViewById(R.id.coverImage4)
        )

        (covers + view.findViewById<ImageView>(R.id.fullCoverImage)).forEach {
          // All five views are cleared first so that covers from an earlier list do not linger.
          it.setImageResource(0)
          it.visibility = View.GONE
        }

        // A null or empty list leaves every cover view hidden.
        props.coverImageUrls?.takeIf { !it.none() }?.let { coverLinks ->
          // Too few covers to fill the grid: show the first one full size
          if (coverLinks.size < covers.size) {
            AppDependencies.requireUserSession()
                .loadUrlAvatar(coverLinks.first())
                .into(view.findViewById<ImageView>(R.id.fullCoverImage))
            view.findViewById<ImageView>(R.id.fullCoverImage).visibility = View.VISIBLE
          } else {
            // drop(i).first() takes the i-th URL. With four URLs, each grid view gets one.
            covers.forEachIndexed { i, view ->
              AppDependencies.requireUserSession()
                  .loadUrlAvatar(coverLinks.drop(i).first())
                  .into(view)
              view.visibility = View.VISIBLE
            }
          }
        }
      }

      view.findViewById<TextView>(R.id.titleText).let { textView ->
        textView.text = props.title ?: ""
      }

      view.findViewById<TextView>(R.id.subtitleText).let { textView ->
        var subtitle = ""

        // Owner text appears only when an owner is loaded and showOwner is true.
        props.owner?.let {
          if (getData().showOwner) subtitle += view.context.getString(R.string.shelf_owner, it.name)
        }

        props.formCount?.let {
          // The separator goes only between owner text and count. Without owner text, the count
          // stands alone.
          if (!subtitle.isBlank()) subtitle += view.context.getString(R.string.subtitle_separator)
          // getQuantityString picks the plural form for the count and also formats the number into
          // it.
          subtitle += view.resources.getQuantityString(R.plurals.form_count, it, it)
        }

        textView.text = subtitle
      }

      // The click handler is attached only when the cell is enabled and a title is loaded.
      // Otherwise it is removed, so a reused view does not keep an old handler.
      if (getData().isEnabled && props.title != null) {
        view.setOnClickListener { view ->
          onClick?.invoke(getData().source, props.owner?.id, view.context)
        }
      } else {
        view.setOnClickListener(null)
      }
    }
  }
}
