/*
 * Renders one bookmarked dictionary query as a store-bound list cell whose props come from
 * CellProps.create. Inflation adds a container with a generated id. Attaching to the window fills
 * that container with an entry or translation fragment, and detaching removes it, so each fragment
 * lives only while its row is on screen. Each render fills the users line, the avatar strip and
 * the teacher-only menu. The menu's remove item asks for confirmation and then dispatches a delete
 * request for the course.
 */
package com.garvira.android.features.dictionary

import android.content.Context
import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.components.AvatarStrip
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.ui.base.StoreEpoxyModel
import app.formatting.parseRichText
import kotlin.math.max
import app.auth.RichTextSpanProvider

class DictionaryBookmarkCell(
    owner: LifecycleOwner,
    val bookmark: DictionaryBookmark,
    private val courseId: String?,
    private val fragmentManager: FragmentManager,
    private val dictionaryPanelListener: DictionaryLinkListener?
) : StoreEpoxyModel<CellProps>(owner, R.layout.item_dictionary_bookmark) {
    /**
     * Holds the fragment added on attach so that detach removes exactly that one; it is null while
     * the row is detached.
     */
    private var currentFragment: Fragment? = null

    /**
     * Yields an empty string when the count is null or zero. When the current user is the only
     * bookmarker, it uses a fixed string. When the current user is among several, it counts only
     * the others, so 3 users including them gives the plural for 2. Otherwise it uses the plural
     * for the full count. The chosen text is then parsed as rich text.
     */
    private fun buildUsersText(props: CellProps, context: Context): CharSequence =
        bookmark.usersCount?.takeIf { it > 0 }?.let { usersCount ->
            val text = when {
                usersCount == 1 && bookmark.userIds == listOf(props.currentUserId) -> {
                    context.getString(R.string.dictionary__users_one)
                }
                bookmark.userIds?.contains(props.currentUserId) == true -> {
                    val otherUsers = max(0, usersCount - 1)
                    context.resources.getQuantityString(
                        R.plurals.dictionary__users_plural_other,
                        otherUsers,
                        otherUsers
                    )
                }
                else -> {
                    context.resources.getQuantityString(
                        R.plurals.dictionary__users, usersCount, usersCount
                    )
                }
            }
            text.parseRichText(RichTextSpanProvider(context))
        } ?: ""

    /**
     * Callback for the positive button, so its dialog and button arguments go unused. Nothing is
     * dispatched when the cell has no course id.
     */
    private fun confirmRemoveBookmark(dialog: DialogInterface, which: Int) {
        courseId?.let {
            store.dispatch(
                DictionaryRequests.DeleteDefinitionFromCourseDictionary(it, bookmark.query)
            )
        }
    }

    private fun showMenu(anchor: View) {
        PopupMenu(anchor.context, anchor).apply {
            inflate(R.menu.dictionary_bookmark)
            setOnMenuItemClickListener { onMenuItemClick(anchor, it) }
            show()
        }
    }

    /**
     * Returns true only for the remove item, which marks the click as handled; any other id
     * reports it as not handled.
     */
    private fun onMenuItemClick(anchor: View, item: MenuItem): Boolean = when (item.itemId) {
        R.id.dictionary_bookmark__remove -> {
            AlertDialog.Builder(anchor.context).apply {
                setMessage(R.string.dictionary__remove_from_flashcards)
                setPositiveButton(R.string.dictionary__remove, this@DictionaryBookmarkCell::confirmRemoveBookmark)
                setNegativeButton(R.string.text__cancel, null)
                show()
            }
            true
        }
        else -> false
    }

    /**
     * Only the query text is set here; everything that depends on props is left to render.
     */
    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<TextView>(R.id.dictionary_bookmark__text).text = bookmark.query.text
    }

    override fun mapStateToProps(state: AppState): CellProps = CellProps.create(state, bookmark)

    /**
     * Each inflated view gets its own container with a freshly generated id, so fragment
     * transactions from different rows do not share a container id.
     */
    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        val fragmentContainerView = FragmentContainerView(view.context).apply {
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        view.findViewById<FrameLayout>(R.id.dictionary_bookmark__container).addView(fragmentContainerView)
    }

    override fun onViewAttachedToWindow(view: View) {
        super.onViewAttachedToWindow(view)
        val container = view.findViewById<FrameLayout>(R.id.dictionary_bookmark__container).getChildAt(0)
        // Fails fast if the container added in onViewInflated is missing.
        require(container != null)
        // A dictionary query gets an entry fragment in cell mode, wired to the panel listener. A
        // translation query gets a dictionary fragment tied to this course, and an unknown query
        // throws. The replace is committed synchronously, so the fragment is in place by the time
        // this method returns.
        currentFragment = when (val query = bookmark.query) {
            is DictionaryBookmark.Query.Dictionary -> {
                DictionaryEntryFragment.Factory.newInstance(
                    query.key, null, DictionaryEntryFragment.DisplayMode.CELL, false
                ).apply {
                    setListener(dictionaryPanelListener)
                }
            }
            is DictionaryBookmark.Query.Translation -> {
                DictionaryFragment.Factory.newInstance(
                    query.key, DictionaryFragment.Factory.Source.OTHER, courseId
                )
            }
            is DictionaryBookmark.Query.Unknown -> throw IllegalStateException()
        }.also { fragment ->
            fragmentManager.beginTransaction()
                .replace(container.id, fragment)
                .commitNowAllowingStateLoss()
        }
    }

    /**
     * Removes the fragment with an asynchronous commit that tolerates saved state, then drops the
     * reference before the base class handles the detach.
     */
    override fun onViewDetachedFromWindow(view: View) {
        currentFragment?.also { fragment ->
            fragmentManager.beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss()
        }
        currentFragment = null
        super.onViewDetachedFromWindow(view)
    }

    override fun render(props: CellProps, previousProps: CellProps?, view: View) {
        view.findViewById<TextView>(R.id.dictionary_bookmark__users).text = buildUsersText(props, view.context)
        // With one or more users, the strip shows their non-null avatars and the expandable
        // section is visible. With a null or zero count, the strip is emptied and the section
        // hidden, so a recycled view keeps no earlier avatars.
        bookmark.usersCount?.takeIf { it >= 1 }?.also {
            view.findViewById<AvatarStrip>(R.id.dictionary_bookmark__user_strip).setImageUrls(props.userAvatarUrls?.filterNotNull() ?: emptyList())
            view.findViewById<ConstraintLayout>(R.id.dictionary_bookmark__expandable).visibility = View.VISIBLE
        } ?: apply {
            view.findViewById<AvatarStrip>(R.id.dictionary_bookmark__user_strip).setImageUrls(emptyList())
            view.findViewById<ConstraintLayout>(R.id.dictionary_bookmark__expandable).visibility = View.GONE
        }
        view.findViewById<ImageButton>(R.id.dictionary_bookmark__menu).apply {
            // Only teachers see the menu, and in this cell the menu is the only path to removing
            // the bookmark.
            visibility = if (props.currentUserIsTeacher) View.VISIBLE else View.GONE
        }
        view.findViewById<ImageButton>(R.id.dictionary_bookmark__menu).setOnClickListener { view ->
            showMenu(view)
        }
    }
}
