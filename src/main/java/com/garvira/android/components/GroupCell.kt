/*
 * Renders a reading-group row that is kept in sync with the store. GroupCellData supplies either a
 * groupId or a ready Group, plus an optional invitation token, a members-count switch and a click
 * callback. GroupCellModel requests the group on bind and maps the state to Props holding the
 * store group, its members count and the current user id. Every render first calls resetViews,
 * then fills the name, counts, image and invitation buttons. unbind calls the same resetViews, so
 * a row always starts from one blank layout.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import app.resources.DimenIds
import app.resources.DrawableIds
import app.resources.PluralIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import images.ImageUrls
import com.garvira.android.extensions.openGroup
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView

class GroupCell {

    /**
     * Holds the default click handler that GroupCellData.onClick points to.
     */
    companion object GroupNavigator {
        fun defaultOnClick(context: Context, groupId: String) {
            context.openGroup(groupId)
        }
    }

    data class GroupCellData(
            val groupId: String? = null,
            val group: Group? = null,
            val invitationToken: String? = null,
            val showMembersCount: Boolean = false,
    ) {
        /**
         * onClick is declared in the body, so the data class equals, hashCode and toString leave
         * it out, and the id built from toString ignores it.
         */
        var onClick: ((Context, String) -> Unit)? = GroupNavigator::defaultOnClick
    }

    class GroupCellModel(lifeCycleOwner: LifecycleOwner, private val data: GroupCellData) : StoreEpoxyModel<GroupCellModel.Props>(lifeCycleOwner, ResourceIds.component_cell_group) {

        data class Props(
                val group: Group? = null,
                val membersCount: Int? = null,
                val currentUserId: String? = null,
        ) {
            companion object PropsFactory {
                fun fromState(state: AppState, groupId: String?): Props {
                    return Props(
                            group = state.groups.readingGroups[groupId],
                            membersCount = state.groups.membersCount[groupId],
                            currentUserId = state.auth.id,
                    )
                }
            }
        }

        init {
            // The id is the string form of GroupCellData, so cells with equal constructor fields
            // share an id.
            id("GroupCell", tag.toString())
        }

        override val tag: GroupCellData get() = data

        override fun bind(view: View) {
            super.bind(view)

            // Only a cell given a groupId fetches; a cell built from a Group alone relies on that
            // object.
            data.groupId?.let {
                store.dispatch(GroupsRequests.Fetch(it))
            }
        }

        override fun unbind(view: View) {
            resetViews(view)
            super.unbind(view)
        }

        override fun mapStateToProps(state: AppState): Props {
            return Props.fromState(state, data.groupId)
        }

        override fun render(props: Props, previousProps: Props?, view: View) {
            resetViews(view)

            // The id falls back to the given Group's id. With neither, render stops and leaves the
            // row blank, as resetViews left it.
            val groupId: String? = data.groupId ?: data.group?.id
            if (groupId == null) return
            // A Group passed in data takes precedence over the one in the store.
            val group: Group? = data.group ?: props.group
            if (group == null) return
            val currentUserId = props.currentUserId
            val currentUserIdSpot = currentUserId

            view.setSelectableBackground()

            view.findViewById<TextView>(ViewIds.group_name).text = group.name

            // The info text begins with the book count from forms. For example, three forms give
            // the group_books_count plural for 3, and no forms leaves the text empty.
            var count = ""
            group.forms?.size?.let {
                count = view.resources.getQuantityString(PluralIds.group_books_count, it, it)
            }

            props.membersCount?.let {
                if (data.showMembersCount) {
                    // The separator is added only after a book count, so a group without forms
                    // shows the members count alone.
                    if (count.isNotBlank()) {
                        count += view.context.getString(StringIds.info_separator)
                    }

                    count += view.resources.getQuantityString(PluralIds.group_members_count, it, it)
                }
            }

            view.findViewById<TextView>(ViewIds.group_info).text = count

            // The image is requested at the group_image_size pixel size, with a placeholder while
            // it loads; resetViews cancels the request.
            AppDependencies.requireUserSession().load(ImageUrls.resize(group.imageUrlOrDefault,
                    view.resources.getDimensionPixelSize(DimenIds.group_image_size)))
                    .placeholder(DrawableIds.group_placeholder)
                    .into(view.findViewById<CircleImageView>(ViewIds.group_image))

            // The accept and decline buttons appear only when there is both an invitation token
            // and a signed-in user id, and the chevron is then hidden.
            data.invitationToken?.let { invitationToken ->
                currentUserIdSpot?.let { currentUserIdSpot ->
                    view.findViewById<Button>(ViewIds.accept_button).visibility = View.VISIBLE
                    view.findViewById<Button>(ViewIds.accept_button).setOnClickListener {
                        // Accept sends the whole group, while decline sends only its id.
                        store.dispatch(GroupsRequests.AcceptGroupInvitation(currentUserIdSpot, invitationToken, group))
                    }
                    view.findViewById<Button>(ViewIds.decline_button).visibility = View.VISIBLE
                    view.findViewById<Button>(ViewIds.decline_button).setOnClickListener {
                        store.dispatch(GroupsRequests.DeleteGroupRequest(currentUserIdSpot, invitationToken, groupId))
                    }

                    view.findViewById<ImageView>(ViewIds.chevron).visibility = View.GONE
                }
            }

            // With a null onClick no listener is set, so the row stays unclickable after
            // resetViews. The callback is read again at click time.
            if (data.onClick != null) {
                view.setOnClickListener {
                    data.onClick?.invoke(view.context, groupId)
                }
            }
        }

        /**
         * Restores the default look: the image request is cancelled and the image cleared, both
         * texts emptied, both buttons hidden without listeners, the chevron shown and the row
         * click removed.
         */
        private fun resetViews(view: View) {
            AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(ViewIds.group_image))
            view.findViewById<CircleImageView>(ViewIds.group_image).setImageResource(0)
            view.findViewById<TextView>(ViewIds.group_name).text = ""
            view.findViewById<TextView>(ViewIds.group_info).text = ""
            view.findViewById<Button>(ViewIds.accept_button).visibility = View.GONE
            view.findViewById<Button>(ViewIds.accept_button).setOnClickListener(null)
            view.findViewById<Button>(ViewIds.decline_button).visibility = View.GONE
            view.findViewById<Button>(ViewIds.decline_button).setOnClickListener(null)
            view.findViewById<ImageView>(ViewIds.chevron).visibility = View.VISIBLE

            view.setOnClickListener(null)
        }
    }

}
