/*
 * Shows one reading group's screen, with its header, its counters, the membership and edit
 * buttons, and an embedded feed for that group. The store state is mapped to Props by the group id
 * taken from the fragment arguments, and render passes those Props to bindGroup, which rebinds
 * every view and click listener from them. onStart dispatches fetches for the group, its member
 * count and its leaderboards, and marks the group as current; onDestroy clears that mark. Clicks
 * either dispatch GroupsRequests actions or open other screens. Cover and image changes go through
 * a lazily created ImagePicker, whose result comes back through onActivityResult.
 */
package com.garvira.android.features.group.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import app.auth.AppDependencies

import images.ImageUrls

import feed.FeedFragments

import com.garvira.android.R
import com.garvira.android.app.MainApplication
import com.garvira.android.components.FormField
import com.garvira.android.extensions.ItemAdapter
import com.garvira.android.extensions.buildClickListener
import com.garvira.android.extensions.groupIdArgument
import com.garvira.android.extensions.groupMembersArgs
import com.garvira.android.extensions.openGroup
import com.garvira.android.extensions.openGroupMembers
import com.garvira.android.extensions.setGroupId
import com.garvira.android.extensions.setSearchBookType
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.features.user.activities.UserAddBookActivity
import com.garvira.android.flux.actions.UIActions
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FeedType
import com.garvira.android.models.Group
import com.garvira.android.ui.FormDialogFragment
import com.garvira.android.ui.ImagePicker
import com.garvira.android.ui.SpyView
import com.garvira.android.ui.base.StoreFragment
import com.garvira.android.ui.base.views.StatsView

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Screen state is whatever mapStateToProps builds from AppState, and render turns it into views.
 */
class GroupFragment : StoreFragment<GroupFragment.Props>(R.layout.fragment_group) {

    /**
     * Lazy, so groupId is read on the first picker click or activity result and not when the
     * fragment is constructed.
     */
    private val imagePicker: ImagePicker by lazy {
        ImagePicker(groupId = groupId)
    }
    /**
     * Read from the arguments on every access; checkNotNull throws IllegalStateException if the
     * arguments or the group id are missing.
     */
    private val groupId: String
            get() = checkNotNull(arguments?.groupIdArgument)

    /**
     * When the group is not in the store yet, only the members counter below is touched. Listeners
     * are set again on every call, so each click handler captures the Props and Group from the
     * latest bind.
     */
    private fun bindGroup(props: Props) {
        val group = props.group
        if (group != null) {

            requireView().findViewById<TextView>(R.id.group_name).text = group.name
            val groupCoverView = requireView().findViewById<ImageView>(R.id.group_cover)
            // Before the first layout pass the view width is 0, so 300 px is requested instead; a
            // later render with a measured width of, say, 1080 requests 1080.
            AppDependencies.requireUserSession().load(
                ImageUrls.resize(
                    group.coverUrlOrDefault,
                    if (groupCoverView.width == 0) 300 else groupCoverView.width
                )
            ).into(groupCoverView)
            AppDependencies.requireUserSession().load(
                ImageUrls.resize(
                    group.imageUrlOrDefault,
                    resources.getDimensionPixelSize(R.dimen.group_image_size)
                )
            ).into(requireView().findViewById<CircleImageView>(R.id.group_image))
            requireView().findViewById<TextView>(R.id.group_privacy).text =
                getString(if (group.public) R.string.public_group else R.string.private_group)
            requireView().findViewById<TextView>(R.id.group_description).text =
                group.description ?: getString(R.string.no_description)
            val booksCountView = requireView().findViewById<StatsView>(R.id.group_books)
            // A null forms list passes null to the counter, which is the same value onViewCreated
            // uses for the empty state.
            booksCountView.setCounter(group.forms?.size)
            val membersCountView =
                requireView().findViewById<StatsView>(R.id.group_members)
            membersCountView.setOnClickListener { view -> onGroupClick(group, view) }
            booksCountView.setOnClickListener { view -> onBooksClick(group, view) }

            requireView().findViewById<Button>(R.id.edit_description_button)
                .setOnClickListener { view -> onEditClick(props) }
            // The add, edit-description, edit-cover and edit-image buttons all follow one rule:
            // they are visible only when can?.edit is true, so a null can hides them.
            requireView().findViewById<Button>(R.id.add_button).visibility =
                if (group.can?.edit == true) View.VISIBLE else View.GONE
            requireView().findViewById<Button>(R.id.edit_description_button).visibility =
                if (group.can?.edit == true) View.VISIBLE else View.GONE
            requireView().findViewById<Button>(R.id.add_button)
                .setOnClickListener { view -> onAddClick(view) }
            // Hidden for members and for users with a pending invitation, and shown when me is
            // null. Example: member false, invitation null and request set keeps the button
            // visible, with the cancel label chosen below.
            requireView().findViewById<Button>(R.id.request_button).visibility =
                if (group.me != null && (group.me!!.member || group.me!!.invitation != null)) View.GONE else View.VISIBLE

            requireView().findViewById<TextView>(R.id.request_button).text = getString(
                if (group.me?.request != null) R.string.cancel_join_request else R.string.request_to_join
            )

            // The accept and decline buttons show together, exactly when an invitation exists.
            requireView().findViewById<Button>(R.id.accept_invitation_button).visibility =
                if (group.me?.invitation != null) View.VISIBLE else View.GONE
            requireView().findViewById<Button>(R.id.accept_invitation_button)
                .setOnClickListener { view -> onAcceptInvitationClick(props, group, view) }
            requireView().findViewById<Button>(R.id.decline_invitation_button).visibility =
                if (group.me?.invitation != null) View.VISIBLE else View.GONE
            requireView().findViewById<Button>(R.id.decline_invitation_button)
                .setOnClickListener { view -> onDeleteInvitationClick(props, group, view) }
            requireView().findViewById<Button>(R.id.request_button)
                .setOnClickListener { view -> onJoinRequestClick(group, view) }

            requireView().findViewById<android.widget.ImageButton>(R.id.edit_cover_button).visibility =
                if (group.can?.edit == true) View.VISIBLE else View.GONE
            requireView().findViewById<android.widget.ImageButton>(R.id.edit_image_button).visibility =
                if (group.can?.edit == true) View.VISIBLE else View.GONE

            requireView().findViewById<android.widget.ImageButton>(R.id.edit_cover_button)
                .setOnClickListener { view -> onChangeCoverClick(view) }
            requireView().findViewById<android.widget.ImageButton>(R.id.edit_image_button)
                .setOnClickListener { view -> onChangeImageClick(view) }
        }
        // This runs even when the group has not loaded yet. The members counter reads from the
        // separate members-count entry, which mapStateToProps sets to 0 when no count is stored
        // yet.
        requireView().findViewById<StatsView>(R.id.group_members)
            .setCounter(props.groupMembersCount)
    }

    /**
     * Does nothing without a signed-in user id or an invitation. Otherwise it dispatches
     * DeleteGroupRequest with the user id, the invitation and the group id.
     */
    private fun onDeleteInvitationClick(
        props: Props,
        group: Group,
        view: View
    ) {

        val currentUserId = props.currentUserId
        if (currentUserId != null) {
            val invitation = group.me?.invitation
            if (invitation != null) {
                store.dispatch(
                    GroupsRequests.DeleteGroupRequest(
                        currentUserId,
                        invitation,
                        group.id
                    )
                )
            }
        }
    }

    /**
     * Toggles on the group snapshot from the last bind: with no pending request it sends one, and
     * otherwise it revokes the existing request.
     */
    private fun onJoinRequestClick(group: Group, view: View) {
        store.dispatch(
            if (group.me?.request == null) {
                GroupsRequests.SendRequestToJoinReadingGroup(group.id)
            } else {
                GroupsRequests.RevokeRequestToJoinReadingGroup(
                    group.id,
                    group.me!!.request
                )
            }
        )
    }

    /**
     * The cover and image handlers open the same picker and differ only in title and source; the
     * pick result returns through onActivityResult.
     */
    private fun onChangeCoverClick(view: View) {
        imagePicker.showPickerDialog(
            fragment = this,
            title = getString(R.string.change_reading_group_cover),
            source = ImagePicker.PickerSource.GROUP_COVER
        )
    }

    private fun onChangeImageClick(view: View) {
        imagePicker.showPickerDialog(
            fragment = this,
            title = getString(R.string.choose_reading_group_image),
            source = ImagePicker.PickerSource.GROUP_IMAGE
        )
    }

    /**
     * Opens the members screen only while the fragment has a context.
     */
    private fun onGroupClick(group: Group, view: View) {
        context?.let { it.openGroupMembers(group.id) }
    }

    /**
     * Starts GroupBooksActivity with the group id put on the intent.
     */
    private fun onBooksClick(group: Group, view: View) {
        val intent = Intent(view.context, GroupBooksActivity::class.java)
        intent.setGroupId(group.id)
        startActivity(intent)
    }

    private fun onEditClick(props: Props) {
        showEditOptions(props)
    }

    private fun onAddClick(view: View) {
        showAddOptions()
    }

    private fun onAcceptInvitationClick(
        props: Props,
        group: Group,
        view: View
    ) {
        val currentUserId = props.currentUserId
        if (currentUserId != null) {
            val invitation = group.me?.invitation
            if (invitation != null) {
                store.dispatch(
                    GroupsRequests.AcceptGroupInvitation(
                        currentUserId,
                        invitation,
                        group
                    )
                )
            }
        }
    }

    /**
     * Replacing the fragment in the container means a repeat call from onViewCreated swaps the
     * feed instead of adding a second one. commitAllowingStateLoss avoids an exception if state
     * was already saved, but the transaction may then be lost.
     */
    private fun showFeed() {
        childFragmentManager.beginTransaction()
            .replace(R.id.feed_container, FeedFragments.newInstance(FeedType.Group(groupId)))
            .commitAllowingStateLoss()
    }

    /**
     * Dialog item indices map to actions: 0 adds a book for this group and 1 opens
     * AddMembersActivity.
     */
    private fun showAddOptions() {
        requireContext().let {
            val title = getString(R.string.add_group_members_title)
            val options = arrayListOf(
                getString(R.string.add_book_option),
                getString(R.string.add_members_option)
            )
            val builder = AlertDialog.Builder(it)
            builder.setTitle(title)
            builder.setItems(options.toTypedArray()) { dialog, which ->
                when(which) {
                    0 -> {
                        // The group id and the GROUP_BOOK source tell the add-book screen where
                        // the chosen book goes.
                        val intent = Intent(it, UserAddBookActivity::class.java)
                        intent.setGroupId(groupId)
                        intent.setSearchBookType(UserAddBookActivity.UserAddBookSource.GROUP_BOOK)
                        startActivity(intent)
                    }

                    1 -> {
                        AddMembersActivity.launch(it, groupId)
                    }

                    else -> {
                        dialog.dismiss()
                    }
                }
            }
            builder.show()
        }
    }

    /**
     * The form is prefilled with the current description from these Props. On submit it dispatches
     * UpdateGroup with the field name "description" and the entered value.
     */
    private fun editDescription(props: Props) {
        val dialogBuilder = FormDialogFragment.FormDialogBuilder()
        dialogBuilder.setTitleTextResId(R.string.change_group_description)
        dialogBuilder.setInputText(props.group?.description)
        dialogBuilder.setType(FormField.InputType.TEXT_MULTILINE)
        dialogBuilder.setButtonTextResId(android.R.string.ok)
        val dialog: FormDialogFragment = dialogBuilder.build()
        dialog.setOnSubmit { value ->
            store.dispatch(
                GroupsRequests.UpdateGroup(
                    groupId,
                    "description",
                    value
                )
            )
        }
        dialog.show(parentFragmentManager, null)
    }

    /**
     * Both items act on the Props captured when the dialog opened, not on later renders.
     */
    private fun showEditOptions(props: Props) {

        // The label offers the opposite of the current privacy, and a null group counts as not
        // public.
        val publicItem = getString(
            if (props.group?.public == true) R.string.make_group_private
            else R.string.make_group_public
        )

        val items = listOf(
            ItemAdapter.Item(publicItem, null).apply { action = {
                store.dispatch(
                    GroupsRequests.UpdateGroup(
                        groupId,
                        "public",
                        !(props.group?.public == true)
                    )
                )
            }},
            ItemAdapter.Item(getString(R.string.change_group_description), null).apply { action = {
                editDescription(props)
            }}
        )

        // No dialog is shown if the fragment has no context; the click listener comes from the
        // items list.
        context?.let {
            AlertDialog.Builder(it)
                .setAdapter(
                    ItemAdapter(it, items),
                    items.buildClickListener()
                )
                .setTitle(getString(R.string.choose_option))
                .show()
        }
    }

    /**
     * The toolbar shows a default title until the group arrives, and then the group's name.
     */
    override fun render(props: Props, oldProps: Props?) {
        requireView().findViewById<Toolbar>(R.id.toolbar).title =
            props.group?.name ?: getString(R.string.default_group_title)
        bindGroup(props)
    }

    /**
     * All lookups use groupId: a missing group gives null, and a missing count gives 0 rather than
     * null.
     */
    override fun mapStateToProps(state: AppState): Props {
        return Props(
            group = state.groups.readingGroups[groupId],
            currentUserId = state.auth.id,
            groupMembersCount = state.groups.membersCount[groupId] ?: 0
        )
    }

    companion object {
        /**
         * Delegates to the openGroup extension. The optional args are forwarded so the members
         * screen can be opened on arrival, as onCreate does.
         */
        fun launch(
            context: Context,
            groupId: String,
            args: GroupMembersFragment.Args? = null
        ) {
            context.openGroup(groupId, args)
        }
    }

    /**
     * The picker handles its own request codes and returns true for them; every other result goes
     * to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (imagePicker.onPickerResult(context, requestCode, resultCode, data)) {
            // do nothing
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }

    }

    /**
     * launchWhenStarted postpones the navigation until the fragment is started. Members args in
     * the arguments then open the members screen on top of this one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launchWhenStarted {
            arguments?.groupMembersArgs?.let {
                context?.let { it1 -> it1.openGroupMembers(groupId, it) }
            }
        }
    }

    /**
     * Clears the current-group mark set in onStart before the fragment goes away.
     */
    override fun onDestroy() {
        store.dispatch(UIActions.SetCurrentGroup(null))
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs on every start, so returning to the screen refetches the group, its member count and
     * both leaderboards, and marks the group as current again.
     */
    override fun onStart() {
        super.onStart()
        store.dispatch(GroupsRequests.Fetch(groupId))
        store.dispatch(GroupsRequests.FetchMembersCount(groupId))
        store.dispatch(UIActions.SetCurrentGroup(groupId))
        store.dispatch(GroupsRequests.FetchPagesReadLeaderBoard(groupId))
        store.dispatch(GroupsRequests.FetchContributionLeaderBoard(groupId))
    }

    /**
     * group stays null until the store holds it. groupMembersCount is never null because
     * mapStateToProps defaults it to 0.
     */
    data class Props(
        val group: Group?,
        val currentUserId: String?,
        val groupMembersCount: Int
    )

    /**
     * Registers the application's spy-view listener and the toolbar back navigation. Both counters
     * are reset to null until the first render fills them, and the feed is attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SpyView>(R.id.spyView)
            .setListener(MainApplication.app.spyViewsListener)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.setToolbarBackNavigation(this)
        requireView().findViewById<StatsView>(R.id.group_books).setCounter(null)
        requireView().findViewById<StatsView>(R.id.group_members).setCounter(null)
        showFeed()
    }
}
