/*
 * Renders one user row, either as an Epoxy model fed by the app store or as a standalone view
 * bound directly. Both paths go through bindView in the companion, which first clears the view
 * with resetViews, then fills name, username and avatar, then shows the controls for the chosen
 * mode and wires their click handlers. Handlers either call the cell's onClick callback with a
 * resolved user id or dispatch request actions for friend requests, group requests, invitations
 * and removals. Props holds store-derived data and is null on the standalone path, so handlers
 * that need it do nothing there.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import app.auth.AppDependencies
import images.ImageUrls
import com.garvira.android.extensions.emphasizedText
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.extensions.toMentionSpanned
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.Request
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.User
import com.garvira.android.models.UserSearchResult
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.createPopupWindow
import de.hdodenhof.circleimageview.CircleImageView
import resources.R

class UserCell : FrameLayout {

    /**
     * Picks which controls bindView shows; STATS has no branch of its own and falls to the else
     * case, so only name, username and avatar are shown.
     */
    enum class UserCellMode {
        INFO, ACCEPT_FRIEND_REQUEST, STATS, REMOVE, READING_GROUP_INVITATION, GROUP_REQUEST
    }

    /**
     * Everything a row needs besides store state. Because this is a data class, its constructor
     * values also make up the Epoxy model id through toString.
     */
    data class UserCellData(
        val userId: String? = null,
        val searchResult: SearchResultItem<UserSearchResult>? = null,
        val mode: UserCellMode = UserCellMode.INFO,
        val user: User? = null,
        val courseId: String? = null,
        val groupId: String? = null,
        val currentUserId: String? = null,
        val request: Request? = null,
        @ColorRes val backgroundColorResId: Int = 0
    ) {
        /**
         * Declared in the body rather than the constructor, so a data class leaves it out of
         * equals, copy and toString, and a copy gets the default again. Setting it to null stops
         * the container or root row from getting a click listener in every mode.
         */
        var onClick: ((Context, String) -> Unit)? = UserCell.Companion::defaultOnClick
    }

    data class Props(
        val user: User?,
        val currentUser: User?,
        val course: Course?
    ) {
        companion object {
            /**
             * Looks up the cell's user by data.userId, the signed-in user by state.auth.id and the
             * course by data.courseId; any of them can come back null.
             */
            fun create(state: AppState, data: UserCellData): Props = Props(
                user = state.users.objects[data.userId],
                currentUser = state.users.objects[state.auth.id],
                course = state.courses.courses[data.courseId]
            )
        }
    }

    /**
     * Epoxy model whose props are recomputed from AppState, so the row re-renders when the user,
     * current user or course in the store change.
     */
    class UserCellItem(
        lifecycleOwner: LifecycleOwner,
        private val data: UserCellData
    ) : StoreEpoxyModel<Props>(lifecycleOwner, R.layout.cell_user) {

        init {
            // The id comes from data.toString(), so two models built from equal constructor values
            // share an id whatever their onClick.
            id("UserCell", data.toString())
        }

        override fun unbind(view: View) {
            // Clearing before super.unbind stops a recycled view from keeping a pending avatar
            // load or listeners from its previous row.
            resetViews(view)
            super.unbind(view)
        }

        override val tag: UserCellData get() = data

        override fun mapStateToProps(state: AppState): Props {
            return Props.create(state, data)
        }

        override fun render(props: Props, oldProps: Props?, view: View) {
            bindView(view, data, props)
        }
    }

    companion object : AppComponent {

        /**
         * Returns every part of the layout to a neutral state: it cancels any avatar load still in
         * flight, clears the texts, hides all mode-specific controls, removes their listeners and
         * drops the background, so a later bind only needs to turn on what its mode uses.
         */
        private fun resetViews(view: View) {
            AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(R.id.avatarImageView))
            view.findViewById<CircleImageView>(R.id.avatarImageView).setImageResource(0)
            view.findViewById<TextView>(R.id.nameTextView).text = ""
            view.findViewById<TextView>(R.id.usernameTextView).text = ""
            view.findViewById<View>(R.id.acceptFriendButton).visibility = View.GONE
            view.findViewById<View>(R.id.chevronImageView).visibility = View.GONE
            view.findViewById<View>(R.id.clickableContainer).setOnClickListener(null)
            view.findViewById<View>(R.id.clickableContainer).visibility = View.GONE
            view.findViewById<View>(R.id.menuButton).visibility = View.GONE
            view.findViewById<View>(R.id.acceptButton).visibility = View.GONE
            view.findViewById<View>(R.id.declineButton).visibility = View.GONE
            view.findViewById<View>(R.id.removeInvitationButton).visibility = View.GONE
            view.findViewById<View>(R.id.rootLayout).setOnClickListener(null)
            view.findViewById<View>(R.id.rootLayout).isClickable = false
            view.setBackgroundResource(0)
        }

        private fun showOptionsMenu(
            view: View, userId: String, courseId: String?, groupId: String?
        ) {
            // Shows a one-entry popup anchored on the menu button; choosing Remove opens the
            // confirmation dialog rather than removing at once.
            createPopupWindow(
                view.findViewById<View>(R.id.menuButton),
                listOf(CellView.CellData(
                    titleResId = R.string.remove, startIconResId = R.drawable.ic_remove
                ).apply {
                    onClickAction = { showConfirmDialog(view, userId, courseId, groupId) }
                })
            ).show()
        }

        private fun showConfirmDialog(
            view: View, userId: String, courseId: String?, groupId: String?
        ) {
            val context = view.context ?: return
            val builder = AlertDialog.Builder(context)
            // Course takes priority over group, the same order performRemove uses, so the message
            // matches the action; with neither id the dialog shows no message.
            if (courseId != null) builder.setMessage(R.string.remove_student_confirmation)
            else if (groupId != null) builder.setMessage(R.string.remove_member_confirmation)
            // Only the positive button dispatches; the cancel button has no listener, so the
            // dialog just closes.
            builder.setPositiveButton(view.context.getString(android.R.string.yes)) { _, _ ->
                performRemove(courseId, userId, groupId)
            }
            builder.setNeutralButton(view.context.getString(android.R.string.cancel), null)
            val dialog = builder.create()
            dialog.show()
        }

        private fun performRemove(courseId: String?, userId: String, groupId: String?) {
            // Dispatches nothing when both ids are null.
            if (courseId != null) store.dispatch(CoursesRequests.RemoveStudent(userId, courseId))
            else if (groupId != null) store.dispatch(GroupsRequests.RemoveMember(userId, groupId))
        }

        private fun bindView(view: View, data: UserCellData, props: Props?) {
            // Must run first: every branch below only makes controls visible, and it relies on
            // them having been hidden here.
            resetViews(view)
            // The store's user wins over the one passed in UserCellData. Props is null when the cell is
            // bound through bind(), so only data.user is used then.
            val user = props?.user ?: data.user
            // The search result's name comes first, then the user's name, else an empty string;
            // the username below follows the same order.
            view.findViewById<TextView>(R.id.nameTextView).text = data.searchResult?.let {
                emphasizedText(it.result.name.toString())
            } ?: if (user == null) "" else emphasizedText(user.name.toString())
            view.findViewById<TextView>(R.id.usernameTextView).text = if (data.searchResult != null) {
                toMentionSpanned(data.searchResult.result.username)
            } else if (user != null) {
                toMentionSpanned(user.username)
            } else ""
            data.searchResult?.result?.image?.let {
                AppDependencies.requireUserSession()
                    .load(ImageUrls.resize(
                        it, view.resources.getDimensionPixelSize(R.dimen.user_cell_avatar_size)
                    ))
                    .into(view.findViewById<CircleImageView>(R.id.avatarImageView))
            }
            // Runs only when the search result has no image, so the two loads never both run; with
            // neither image the avatar keeps the empty resource set by resetViews.
            data.searchResult?.result?.image ?: user?.image?.let {
                AppDependencies.requireUserSession()
                    .load(ImageUrls.resize(
                        it, view.resources.getDimensionPixelSize(R.dimen.user_cell_avatar_size)
                    ))
                    .into(view.findViewById<CircleImageView>(R.id.avatarImageView))
            }
            // Each branch wires a different target: INFO and ACCEPT_FRIEND_REQUEST use the
            // clickable container, READING_GROUP_INVITATION and GROUP_REQUEST make the whole root
            // row selectable and clickable.
            when (data.mode) {
                UserCellMode.INFO -> {
                    view.findViewById<View>(R.id.chevronImageView).visibility = View.VISIBLE
                    if (data.onClick != null) view.findViewById<View>(R.id.clickableContainer).setOnClickListener {
                        onIn(data, view, it)
                    }
                    view.findViewById<View>(R.id.clickableContainer).visibility = View.VISIBLE
                }
                UserCellMode.ACCEPT_FRIEND_REQUEST -> {
                    view.findViewById<View>(R.id.acceptFriendButton).visibility = View.VISIBLE
                    if (data.onClick != null) view.findViewById<View>(R.id.clickableContainer).setOnClickListener {
                        onAv(data, view, it)
                    }
                    view.findViewById<View>(R.id.clickableContainer).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.acceptFriendButton)
                        .setOnClickListener { onAcceptFriend(props, data, it) }
                }
                UserCellMode.REMOVE -> {
                    // Without a userId this mode shows nothing beyond name and avatar, since both
                    // the container and the menu need the id.
                    val visitedUserId = data.userId
                    if (visitedUserId != null) {
                        if (data.onClick != null) {
                            view.findViewById<View>(R.id.clickableContainer).setOnClickListener {
                                onRe(data, view, visitedUserId, it)
                            }
                            // Unlike INFO, the container is shown here only when a callback
                            // exists.
                            view.findViewById<View>(R.id.clickableContainer).visibility = View.VISIBLE
                        }
                        val course = props?.course
                        // The menu is hidden for the current user and for archived courses
                        if (visitedUserId != data.currentUserId &&
                            (props == null || course == null || !course.archived)
                        ) {
                            view.findViewById<View>(R.id.menuButton).visibility = View.VISIBLE
                            view.findViewById<View>(R.id.menuButton)
                                .setOnClickListener { onMe(view, visitedUserId, data, it) }
                        } else view.findViewById<View>(R.id.menuButton).visibility = View.GONE
                    }
                }
                UserCellMode.READING_GROUP_INVITATION -> {
                    view.findViewById<RelativeLayout>(R.id.rootLayout).setSelectableBackground()
                    if (data.onClick != null) view.findViewById<RelativeLayout>(R.id.rootLayout)
                        .setOnClickListener { onRt(data, view, it) }
                    view.findViewById<Button>(R.id.removeInvitationButton).visibility = View.VISIBLE
                    view.findViewById<Button>(R.id.removeInvitationButton).setOnClickListener { onRemoveInvitation(data, it) }
                }
                UserCellMode.GROUP_REQUEST -> {
                    view.findViewById<RelativeLayout>(R.id.rootLayout).setSelectableBackground()
                    if (data.onClick != null) view.findViewById<RelativeLayout>(R.id.rootLayout)
                        .setOnClickListener { onGr(data, view, it) }
                    view.findViewById<Button>(R.id.acceptButton).visibility = View.VISIBLE
                    view.findViewById<Button>(R.id.declineButton).visibility = View.VISIBLE
                    view.findViewById<Button>(R.id.acceptButton).setOnClickListener { onAc(data, it) }
                    view.findViewById<Button>(R.id.declineButton).setOnClickListener { onDe(data, it) }
                }
                else -> {}
            }
            // Zero means no colour, leaving the background cleared by resetViews; any other value
            // is read as a colour resource id.
            if (data.backgroundColorResId != 0) {
                view.setBackgroundColor(ContextCompat.getColor(view.context, data.backgroundColorResId))
            }
        }

        private fun onIn(data: UserCellData, cellView: View, view: View) {
            // Resolves the id with the search result first, then data.userId; with neither the
            // click is ignored.
            val id = data.searchResult?.id ?: data.userId ?: return
            data.onClick?.let { it(cellView.context, id) }
        }

        private fun onAv(data: UserCellData, cellView: View, view: View) {
            val id = data.searchResult?.id ?: data.userId ?: return
            data.onClick?.let { it(cellView.context, id) }
        }

        private fun onGr(data: UserCellData, cellView: View, view: View) {
            // Adds data.user's id as a last fallback, so group-request rows built only from a User
            // still report a click.
            val id = data.searchResult?.id ?: data.userId ?: data.user?.id ?: return
            data.onClick?.let { it(cellView.context, id) }
        }

        private fun onAc(data: UserCellData, view: View) {
            // All three of group id, request token and user must be present; if any is missing
            // nothing is dispatched.
            val groupId = data.groupId ?: return
            val requestId = data.request?.token ?: return
            val user = data.user ?: return
            store.dispatch(GroupsRequests.AcceptGroupRequest(user, requestId, groupId))
        }

        private fun onDe(data: UserCellData, view: View) {
            val groupId = data.groupId ?: return
            val requestId = data.request?.token ?: return
            // request is a val of UserCellData and its token was non-null above, so request is smart-cast
            // to non-null here.
            store.dispatch(GroupsRequests.DeclineGroupRequest(
                requestId, groupId, data.request.type
            ))
        }

        private fun onAcceptFriend(props: Props?, data: UserCellData, view: View) {
            // Props is null when the cell was bound through bind(), so accepting a friend request
            // does nothing on that path.
            val currentUser = props?.currentUser ?: return
            val userId = currentUser.id ?: return
            // For example, a search result with id "u7" wins over userId "u9", so the request
            // whose requester id is "u7" is accepted.
            val id = data.searchResult?.id ?: data.userId ?: return
            // The pending request is matched against the resolved id, and nothing is dispatched when
            // no request matches.
            val request = currentUser.friendsRequests
                ?.firstOrNull { request -> request.requester?.id == id } ?: return
            store.dispatch(UserRequests.AcceptFriendRequest(userId, id, request.token))
        }

        private fun onRe(data: UserCellData, cellView: View, card: String, view: View) {
            // Passes the userId captured when the row was bound, not a search result id as the
            // other handlers do.
            data.onClick?.let { it(cellView.context, card) }
        }

        private fun onMe(view: View, visitedUserId: String, data: UserCellData, view2: View) {
            // Uses the cell root as the view, so the popup finds the menu button inside it by id.
            showOptionsMenu(view, visitedUserId, data.courseId, data.groupId)
        }

        private fun onRt(data: UserCellData, cellView: View, view: View) {
            val id = data.searchResult?.id ?: data.userId ?: data.user?.id ?: return
            data.onClick?.let { it(cellView.context, id) }
        }

        private fun onRemoveInvitation(data: UserCellData, view: View) {
            // Needs both the group id and the request token; the request's type is not sent,
            // unlike a decline.
            val groupId = data.groupId ?: return
            val requestId = data.request?.token ?: return
            store.dispatch(GroupsRequests.RemovePendingInvitation(requestId, groupId))
        }

        /**
         * Default onClick for every UserCellData: opens the user with the given id.
         */
        fun defaultOnClick(context: Context, userId: String) {
            context.openUser(userId)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context, attrs
    ) {
        // Inflates the same layout the Epoxy model uses, so bindView and resetViews find the same
        // view ids on both paths.
        inflate(context, R.layout.cell_user, this)
    }

    fun bind(data: UserCellData) {
        // Binds without store props, so only what UserCellData carries is shown.
        bindView(view = this, data = data, props = null)
    }

    fun reset() {
        // Clears the standalone view with the same steps used before every bind and on unbind.
        resetViews(view = this)
    }
}
