/*
 * Shows a user's reading groups and, on the signed-in user's own tab, their pending group
 * invitations, as a list built by an Epoxy controller. In onCreate the fragment connects to the
 * store and maps AppState to Props, using the userId from its arguments. Each new Props handed to
 * the controller triggers a model rebuild. onStart dispatches fetches for groups and invitations,
 * so the data is requested again each time the fragment starts. The controller picks a loading
 * layout, an empty-state placeholder or group sections, and its create-group dialog dispatches a
 * CreateGroup request.
 */
package com.garvira.android.features.user.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppComponent
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.GroupCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.putUserId
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.models.Request
import com.garvira.android.ui.FormDialogFragment
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.EpoxyFragment

class TabGroupsFragment : EpoxyFragment() {

    /**
     * A null list means that data has not arrived yet, while an empty list means it loaded with no
     * entries; buildModels treats these two cases differently.
     */
    data class Props(
            val groups: List<Group>? = null,
            val invitations: List<Request>? = null,
            val isCurrentUser: Boolean = false,
            val username: String? = null
    )

    /**
     * Created once per fragment instance, so it lives longer than any single view; onDestroyView
     * detaches its adapter from the old RecyclerView.
     */
    private val controller = EpoxyController(this)

    override fun createController(): EpoxyController = controller

    /**
     * Read from the arguments on every access; throws IllegalStateException when the fragment has
     * no arguments or getUserId yields null, for example when it was not built through
     * newInstance.
     */
    private val userId get() = this.arguments?.getUserId() ?: throw IllegalStateException()

    /**
     * Groups and username come from the same users.objects entry, so both are null until that user
     * is in the store; invitations come from a separate map keyed by the same id.
     */
    private fun buildProps(state: AppState): Props {
        return Props(
                groups = state.users.objects[userId]?.readingGroups,
                invitations = state.users.readingGroupsInvitations[userId],
                isCurrentUser = userId == state.auth.id,
                username = state.users.objects[userId]?.username
        )
    }

    override val recyclerView: RecyclerView?
        get() = view?.findViewById(ViewIds.recyclerView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The mapped Props replace the controller's props on each update, and each assignment
        // requests a model rebuild; the listener's second argument is not used.
        store.connect(this, { buildProps(it) }) { props, _ ->
            createController().props = props
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(ResourceIds.fragmentRecyclerView, container, false)
    }

    override fun onDestroyView() {
        // Clears the adapter before super so the destroyed RecyclerView drops its adapter while
        // the controller stays with the fragment.
        recyclerView?.adapter = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so returning to the fragment dispatches both requests again,
        // groups first and invitations second.
        store.dispatch(UserRequests.FetchReadingGroups(userId))
        store.dispatch(UserRequests.FetchReadingGroupsInvitations(userId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set here rather than in onCreateView because the recyclerView getter looks the view up
        // through the fragment's view.
        recyclerView?.layoutManager = UnpredictiveLinearLayoutManager(view.context)
    }

    companion object {

        /**
         * Stores the id in the arguments bundle, which is where the userId property reads it back.
         */
        fun newInstance(
                userId: String
        ) = TabGroupsFragment().apply {
            this.arguments = Bundle().apply {
                putUserId(userId)
            }
        }
    }

    class EpoxyController(val owner: LifecycleOwner) : BaseEpoxyController(), AppComponent {

        /**
         * The setter does not compare the old and new values, so every assignment, even an equal
         * Props, requests a rebuild.
         */
        var props: Props = Props()
            set(value) {
                field = value
                requestModelBuild()
            }

        override fun buildModels() {

            // Always added as the first model with a fixed key, ahead of the loading, empty and
            // content layouts alike.
            SpacerCell(
                    key = "__PositionAnchor__",
                    heightDp = 1f
            ).addTo(this)

            // Shows the loader only while both lists are null; if one list has arrived, the build
            // goes on. For example, loaded groups with null invitations render just the groups
            // section.
            if (props.groups == null && props.invitations == null) {
                SpacerCell(
                        key = "LoadSpacer",
                        heightDp = 8f
                ).addTo(this)

                LoadingCell(key = "LoadIndicator").addTo(this)

                SpacerCell(
                        key = "FooterSpacer",
                        heightDp = 16f
                ).addTo(this)
                return
            }

            // Empty state: a loaded but empty group list
            if ((props.isCurrentUser && props.groups?.isEmpty() == true && props.invitations?.isEmpty() == true) || (!props.isCurrentUser && props.groups?.isEmpty() == true)) {
                // An empty group list ends the build here, except on the current user's own tab
                // while invitations are present or not yet loaded; those go on to the sections below.
                if (props.isCurrentUser) {
                    // On the user's own tab, the placeholder's button opens the same create-group
                    // dialog as the section header button.
                    EmptyDataSourcePlaceholder.PlaceholderModel(
                        data = EmptyDataSourcePlaceholder.PlaceholderData(
                            titleResId = StringIds.noGroupsTitle,
                            subtitleResId = StringIds.noGroupsSubtitle,
                            imageResId = DrawableIds.noGroupsImage,
                            button1 = EmptyDataSourcePlaceholder.ButtonData(
                                textResId = StringIds.noGroupsButton
                            ).apply {
                                action = this@EpoxyController::showCreateGroupDialog
                            }
                        )
                    ).addTo(this)
                } else {
                    // The subtitle is formatted with props.username, which is null when the user's
                    // object is not in the store.
                    EmptyDataSourcePlaceholder.PlaceholderModel(
                        data = EmptyDataSourcePlaceholder.PlaceholderData(
                            titleResId = StringIds.userNoGroupsTitle,
                            subtitle = getAppContext().getString(StringIds.userNoGroupsSubtitle, props.username),
                            imageResId = DrawableIds.noGroupsImage
                        )
                    ).addTo(this)
                }
                return
            }

            val invitations = props.invitations
            // Invitations appear only on the current user's tab, and only when at least one
            // invitation exists.
            if (props.isCurrentUser && invitations != null && invitations.any()) {
                SectionMedium.SectionMediumModel(
                    SectionMedium.SectionMediumData(
                        titleResId = StringIds.invitationsSectionTitle
                    )
                ).addTo(this)
                // Invitations with a null readingGroupId are skipped without adding a cell, so the
                // section header can appear above fewer cells than invitations.
                invitations.forEach { invitation ->
                    invitation.readingGroupId?.let { groupId ->
                        GroupCell.GroupCellModel(
                            lifeCycleOwner = owner,
                            data = GroupCell.GroupCellData(
                                groupId = groupId,
                                invitationToken = invitation.token
                            )
                        ).addTo(this)
                    }
                }
            }

            val groups = props.groups
            if (groups != null && groups.any()) {
                // Only the current user gets the header's extra button, which opens the
                // create-group dialog.
                if (props.isCurrentUser) {
                    SectionMedium.SectionMediumModel(
                        SectionMedium.SectionMediumData(
                            titleResId = StringIds.groupsSectionTitle,
                            moreButtonTitleResId = StringIds.createGroupSectionButton
                        ).apply {
                            onClick = this@EpoxyController::showCreateGroupDialog
                        }
                    ).addTo(this)
                } else {
                    SectionMedium.SectionMediumModel(
                        SectionMedium.SectionMediumData(
                            titleResId = StringIds.groupsSectionTitle
                        )
                    ).addTo(this)
                }
                // Every group gets a cell with its member count shown, in the order the store
                // holds them.
                groups.forEach { group ->
                    GroupCell.GroupCellModel(
                        lifeCycleOwner = owner,
                        data = GroupCell.GroupCellData(
                            group = group,
                            showMembersCount = true
                        )
                    ).addTo(this)
                }
            }
        }

        /**
         * Does nothing when the context leads to no AppCompatActivity. Blank input is ignored, and
         * any other text is dispatched as typed, without trimming. The dialog is shown with a null
         * tag.
         */
        private fun showCreateGroupDialog(context: Context) {
            context.findAppCompatActivity()?.supportFragmentManager?.also { fragmentManager ->
                FormDialogFragment.FormDialogBuilder().apply {
                    setTitleTextResId(StringIds.createGroupDialogTitle)
                    setHintTextResId(StringIds.groupNameHint)
                    setButtonTextResId(StringIds.createGroupDialogButton)
                }.build().also { dialog ->
                    dialog.setOnSubmit { text ->
                        if (text.isNotBlank()) {
                            store.dispatch(GroupsRequests.CreateGroup(text))
                        }
                    }
                }.also {
                    it.show(
                        fragmentManager,
                        null
                    )
                }
            }
        }

    }

}
