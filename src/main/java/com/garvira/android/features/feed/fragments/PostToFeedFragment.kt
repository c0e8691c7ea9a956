package com.garvira.android.features.feed.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.extensions.getItemId
import com.garvira.android.extensions.readFeedType
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.models.FeedType
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.UserContent
import com.garvira.android.ui.base.CoroutineFragment
import com.garvira.android.ui.showPrivacyPopup

/**
 * Writes a post to a feed, or edits the text of one (when opened with the post's id). In the main
 * feed and a user's feed the writer picks who sees the post; a classroom's or school's post is for
 * its members, and a reading group's for everybody who opens the group.
 */
class PostToFeedFragment : CoroutineFragment(LayoutIds.fragmentPostToFeed) {

    private val feedType: FeedType
        get() = arguments?.readFeedType() ?: FeedType.Main

    private val feedItemId: String?
        get() = arguments?.getItemId()

    private var privacy: PrivacyValue = PrivacyValue.FRIENDS

    private val privacyChoices: List<PrivacyValue>
        get() = when (feedType) {
            is FeedType.Main, is FeedType.User -> listOf(PrivacyValue.ME, PrivacyValue.FRIENDS, PrivacyValue.EVERYBODY)
            else -> emptyList()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(ViewIds.toolbar).apply {
            setToolbarBackNavigation(this@PostToFeedFragment)
            setTitle(if (feedItemId == null) StringIds.postToFeedTitle else StringIds.postToFeedEditTitle)
        }

        privacy = when (feedType) {
            is FeedType.Course -> PrivacyValue.COURSE
            is FeedType.School -> PrivacyValue.SCHOOL
            is FeedType.Group -> PrivacyValue.EVERYBODY
            else -> PrivacyValue.FRIENDS
        }

        val textField = view.findViewById<EditText>(ViewIds.postText)
        val privacyButton = view.findViewById<ImageButton>(ViewIds.postPrivacyButton)

        // An edit starts from the post's text; its privacy stays as it is.
        feedItemId?.let { id ->
            (store.state.feeds.feedItems[id]?.content as? UserContent.Text)?.let { content ->
                textField.setText(content.value.joinToString("") { it.text })
            }
        }

        privacyButton.visibility = if (feedItemId == null && privacyChoices.isNotEmpty()) View.VISIBLE else View.GONE
        privacyButton.setImageResource(privacy.icon)
        privacyButton.setOnClickListener { anchor ->
            privacyChoices.showPrivacyPopup(anchor) { value ->
                privacy = value
                privacyButton.setImageResource(value.icon)
            }
        }

        view.findViewById<Button>(ViewIds.postButton).setOnClickListener {
            val text = textField.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            store.dispatch(
                feedItemId?.let { FeedRequests.UpdateFeedPost(it, text) }
                    ?: FeedRequests.PostToFeed(feedType, text, privacy)
            )
            navigateUp()
        }
    }
}
