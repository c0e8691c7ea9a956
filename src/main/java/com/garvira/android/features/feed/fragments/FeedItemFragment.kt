/*
 * Shows one feed item and its comments in an Epoxy list, keyed by an item id and an optional user
 * report read from the fragment arguments. On start it dispatches fetches for the item and its
 * comments. Once the view exists, it connects the store so state is mapped to controller props for
 * that id. Each render pushes those props into one lazily built controller and shows or hides the
 * comment input. Reply presses in the controller insert a mention into that input.
 */
package com.garvira.android.features.feed.fragments

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.extensions.getItemId
import com.garvira.android.extensions.getUserReport
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.features.feed.FeedDetailEpoxyController
import com.garvira.android.features.feed.views.CommentInputAccessoryView
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.models.FeedItem
import com.garvira.android.models.UserReport
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.EpoxyFragment

class FeedItemFragment : EpoxyFragment() {

    /**
     * Lazy, so arguments are read only on first use, once the fragment has them. createController
     * returns this same instance, so Epoxy and render share it.
     */
    private val controller: FeedDetailEpoxyController by lazy {
        FeedDetailEpoxyController(this, readItemId(), readUserReport()).apply {
            // A null username is ignored; only non-null names become mentions.
            onReplyButtonPressed = { username ->
                username?.let { insertMention(it) }
            }
        }
    }

    override fun createController(): FeedDetailEpoxyController = controller

    override val recyclerView: RecyclerView? get() = view?.findViewById(ViewIds.recyclerView)

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): android.view.View =
        inflater.inflate(ResourceIds.feedItemFragment, container, false)

    override fun onDestroyView() {
        // Runs before super so the view can still be found.
        view?.findViewById<CommentInputAccessoryView>(ViewIds.commentInputAccessoryView)?.clear()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so coming back to the screen fetches the item and comments again.
        store.dispatch(FeedRequests.FetchFeedItem(readItemId()))
        store.dispatch(FeedRequests.FetchCommentsForFeedItem(readItemId()))
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner, so rendering stops when the view is destroyed.
        store.connect(
            viewLifecycleOwner,
            { state -> FeedDetailEpoxyController.Props.fromState(state, readItemId()) },
            ::render
        )

        view.findViewById<Toolbar>(ViewIds.toolbar).setToolbarBackNavigation(this)

        view.findViewById<CommentInputAccessoryView>(ViewIds.commentInputAccessoryView).bind(this, readItemId())

        view.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = UnpredictiveLinearLayoutManager(view.context)
    }

    /**
     * Throws if the arguments or the id are missing; every id lookup goes through here.
     */
    private fun readItemId(): String = arguments?.getItemId() ?: throw IllegalStateException()

    private fun readUserReport(): UserReport? = arguments?.getUserReport()

    private fun insertMention(username: String) {
        view?.findViewById<CommentInputAccessoryView>(ViewIds.commentInputAccessoryView)?.mention(username)
    }

    private fun render(props: FeedDetailEpoxyController.Props, ignored: FeedDetailEpoxyController.Props?) {
        createController().props = props

        // The comment input is hidden for highlight items
        view?.findViewById<CommentInputAccessoryView>(ViewIds.commentInputAccessoryView)?.apply {
            // A null feedItem, for example before loading, compares unequal to HIGHLIGHTS, so the
            // input stays visible.
            visibility = if (props.feedItem?.itemType != FeedItem.FeedItemType.HIGHLIGHTS) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }
}
