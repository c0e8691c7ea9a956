/*
 * Builds the header row of a feed item in a store-driven list: avatar, a summary line with
 * tappable links, a time and reading-groups line, a pin marker, a privacy chip and an actions
 * menu. FeedItemHeaderView maps AppState to Props through Props.fromState, which turns the item's
 * ids into users, groups, forms, courses and schools. render passes those Props to the private
 * instance object, which binds the shared parts and then picks a per-item-type bind function for
 * the summary. Summary text comes from string resources with link placeholders, and each tap is
 * routed by its link id to a navigation helper. Menu actions dispatch store requests; delete
 * always asks first, and pin asks only when the feed already has a pinned item.
 */
package com.garvira.android.components

import android.content.Context
import android.content.DialogInterface
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import app.auth.AppDependencies
import app.auth.RichTextSpanProvider
import app.formatting.getRichText
import app.formatting.parseRichText
import images.ImageUrls
import com.garvira.android.R
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.findNavControllerOrNull
import com.garvira.android.extensions.openAuthor
import com.garvira.android.extensions.openCourse
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.openGroup
import com.garvira.android.extensions.openPostToFeed
import com.garvira.android.extensions.openSchool
import com.garvira.android.extensions.openUser
import com.garvira.android.features.group.activities.GroupFragment
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Acl
import com.garvira.android.models.Course
import com.garvira.android.models.FeedItem
import com.garvira.android.models.FeedType
import com.garvira.android.models.Form
import com.garvira.android.models.Group
import com.garvira.android.models.School
import com.garvira.android.models.User
import com.garvira.android.models.UserContent
import com.garvira.android.ui.HostActivity
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Header of a feed item: avatar, summary line, reading groups line, privacy indicator and actions menu.
 */
object FeedItemHeader {

    /**
     * List model tied to one HeaderData. mapStateToProps rebuilds Props from the store, and render
     * forwards them with the previous Props so the shared binder can skip an unchanged privacy
     * chip.
     */
    class FeedItemHeaderView(owner: LifecycleOwner, private val data: HeaderData) : StoreEpoxyModel<Props>(owner, R.layout.glean_feed_item_toplevel_header) {

        init {
            // The id is built from the whole HeaderData value, so headers for the same item in different
            // feed types get distinct model ids.
            id("FeedItemHeader", tag.toString())
        }

        /**
         * Links in the subtitle and groups line respond to taps only when the TextView uses
         * LinkMovementMethod; it is set once here because nothing in the bind path resets it.
         */
        override fun onViewInflated(view: View) {
            super.onViewInflated(view)
            view.findViewById<TextView>(R.id.glean_header_subtitle).movementMethod = LinkMovementMethod.getInstance()
            view.findViewById<TextView>(R.id.glean_header_groups_line).movementMethod = LinkMovementMethod.getInstance()
        }

        /**
         * Resets the row through the same clearView used for a missing item. It cancels a pending
         * avatar load and drops the menu click listener, so a recycled view keeps neither this
         * item's image nor its actions.
         */
        override fun unbind(view: View) {
            instance.clearView(view)
            super.unbind(view)
        }

        /**
         * The HeaderData is used both for the model id and as the key for the state lookup in
         * mapStateToProps.
         */
        override val tag: HeaderData get() = data

        override fun mapStateToProps(state: AppState): Props {
            return Props.fromState(state, tag)
        }

        override fun render(props: Props, previous: Props?, view: View) {
            instance.updateView(view, props, previous)
        }
    }

    /**
     * With a null feedType, canPin is false, so pin and unpin stay hidden, and the comment action
     * does nothing; delete and report still work.
     */
    data class HeaderData(val feedItemId: String, val feedType: FeedType? = null)

    /**
     * Every resolved entity is nullable because any id may be missing from the store. The target
     * fields are filled only for the matching post type. Equality of this data class is what
     * updateView compares against the previous Props.
     */
    data class Props(val feedType: FeedType?, val feedItem: FeedItem?, val isPinned: Boolean = false, val user: User? = null, val user1: User? = null, val user2: User? = null, val friend1: User? = null, val creator: User? = null, val form: Form? = null, val readingGroup: Group? = null, val readingGroups: List<Group>? = null, val targetUser: User? = null, val targetCourse: Course? = null, val targetSchool: School? = null, val course: Course? = null, val school: School? = null, val canPin: Boolean = false, val privacyIndicatorProps: PrivacyIndicator.Props? = null) {
        companion object {
            fun fromState(state: AppState, data: HeaderData): Props {
                // If the item is not in the store, Props carry a null feedItem and updateView only
                // clears the view.
                val feedItem = state.feeds.feedItems[data.feedItemId] ?: return Props(feedType = null, feedItem = null)
                val feedType = data.feedType
                // Each feed id maps to at most one pinned item id. The header counts as pinned
                // when that id is this item, for example pinnedFeedItems["f1"] = "a" for item "a".
                val isPinned = state.feeds.pinnedFeedItems[feedType?.feedId] == data.feedItemId
                val user = state.users.objects[feedItem.userId]
                val user1 = feedItem.userIds?.firstOrNull()?.let { state.users.objects[it] }
                // user2 is the second id in userIds, and it is null when the list has fewer than
                // two entries; for ["a"], user1 is a and user2 is null.
                val user2 = feedItem.userIds
                    ?.drop(1)
                    ?.firstOrNull()
                    ?.let { state.users.objects[it] }
                val friend1 = feedItem.friendIds?.firstOrNull()?.let { state.users.objects[it] }
                val creator = state.users.objects[feedItem.creator]
                // A review-creation item takes its form from the book's first available form
                // instead of formId.
                val form = if (feedItem.itemType == FeedItem.FeedItemType.REVIEW_CREATION) {
                    state.books.books[feedItem.bookId]?.forms?.firstFormAvailable?.let { state.forms.objects[it] }
                } else {
                    state.forms.objects[feedItem.formId]
                }
                // A post to a reading group keeps the group in targetId; every other type uses
                // readingGroupId.
                val group = state.groups.readingGroups[if (feedItem.itemType == FeedItem.FeedItemType.POST_READING_GROUP) feedItem.targetId else feedItem.readingGroupId]
                // Groups missing from the store are dropped, so the list can be shorter than the
                // ACL ids or empty. It is null when the ACL lists no group ids.
                val readingGroups = feedItem.acl?.readingGroupIds?.let { readingGroupIds ->
                    readingGroupIds.mapNotNull { readingGroupId -> state.groups.readingGroups[readingGroupId] }
                }
                // Each target is resolved only for its own post type; for other types it stays
                // null even when targetId is set.
                val targetUser = if (feedItem.itemType == FeedItem.FeedItemType.POST_USER) {
                    feedItem.targetId?.let { state.users.objects[it] }
                } else null
                val targetCourse = if (feedItem.itemType == FeedItem.FeedItemType.POST_COURSE) {
                    feedItem.targetId?.let { state.courses.courses[it] }
                } else null
                val targetSchool = if (feedItem.itemType == FeedItem.FeedItemType.POST_SCHOOL) {
                    feedItem.targetId?.let { state.schools.schools[it] }
                } else null
                // course and school come from the ACL, not from targetId. They drive the context
                // header and hide the menu for an archived course.
                val course = state.courses.courses[feedItem.acl?.courseId]
                val school = state.schools.schools[feedItem.acl?.schoolId]
                val canPin = feedType?.canPin(state) ?: false
                return Props(feedType = feedType, feedItem = feedItem, isPinned = isPinned, user = user, user1 = user1, user2 = user2, friend1 = friend1, creator = creator, form = form, readingGroup = group, readingGroups = readingGroups, targetUser = targetUser, targetCourse = targetCourse, targetSchool = targetSchool, course = course, school = school, canPin = canPin, privacyIndicatorProps = PrivacyIndicator.Props.create(state, feedItem.acl))
            }
        }
    }

    private object instance : AppComponent {

        /**
         * A null previous means this is the first bind of the model into this view, so leftovers
         * from a recycled row are cleared first. Later binds write over existing content. The
         * avatar defaults to the item's user, and some branches below replace it.
         */
        fun updateView(view: View, props: Props, previous: Props?) {
            val feedItem = props.feedItem
            if (feedItem == null) {
                clearView(view)
                return
            }
            if (previous == null) {
                clearView(view)
            }

            var profileImageUrl = props.user?.image

            // The time and groups line is bound for every item type, before the type-specific
            // summary.
            bindGroupsLine(view, props)

            val bookmarked = view.findViewById<View>(R.id.glean_bookmarked);
            bookmarked.visibility = if (props.isPinned) View.VISIBLE else View.GONE

            // Each branch writes the subtitle for its type. Types without a branch bind no
            // subtitle and keep the item user's avatar.
            when (feedItem.itemType) {
                FeedItem.FeedItemType.HIGHLIGHTS -> bindHighlights(view, props)
                FeedItem.FeedItemType.FRIENDS -> bindFriendsLine(view, props)
                FeedItem.FeedItemType.GROUPS -> {
                    bindGroupMembers(view, props)
                    profileImageUrl = props.user1?.image
                }
                FeedItem.FeedItemType.GROUP_CREATION -> {
                    bindGroupCreation(view, props)
                    profileImageUrl = props.creator?.image
                }
                FeedItem.FeedItemType.POST_READING_GROUP -> bindPostReadingGroup(view, props)
                FeedItem.FeedItemType.POST_USER -> bindPostUser(view, props)
                FeedItem.FeedItemType.POST_COURSE -> bindPostCourse(view, props)
                FeedItem.FeedItemType.POST_SCHOOL -> bindPostSchool(view, props)
                FeedItem.FeedItemType.COURSE_CREATION -> {
                    bindCourseHeader(view, props)
                    profileImageUrl = props.creator?.image
                }
                FeedItem.FeedItemType.REVIEW_CREATION -> {
                    bindReview(view, props)
                    profileImageUrl = props.creator?.image
                }
                FeedItem.FeedItemType.READ_ALOUDS -> bindReadAlouds(view, props)
                else -> Unit
            }

            // Loads only when a url exists, resized to the avatar dimension. With no url, the
            // image left by clearView or an earlier bind stays.
            profileImageUrl?.let { url ->
                AppDependencies.requireUserSession().load(ImageUrls.resize(url, view.resources.getDimensionPixelSize(R.dimen.glean_author_avatar_image_size))).into(view.findViewById<CircleImageView>(R.id.glean_avatar_image))
            }

            // The chip is updated only when its props differ from the previous bind, or on the
            // first bind, when previous is null.
            if (props.privacyIndicatorProps != previous?.privacyIndicatorProps) {
                view.findViewById<PrivacyIndicator>(R.id.glean_privacy_chip).updateProps(props.privacyIndicatorProps)
            }

            // The listener is replaced on every bind so it captures the current props. It sends
            // both the new ACL value and the item's current one, and ignores an ACL without a
            // value.
            view.findViewById<PrivacyIndicator>(R.id.glean_privacy_chip).listener = object : PrivacyIndicator.Listener {
                override fun onAclChanged(acl: Acl) {
                    acl.value?.let { value ->
                        store.dispatch(FeedRequests.UpdateFeedItemPrivacy(props.feedType, props.feedItem!!.id, value, feedItem.acl?.value))
                    }
                }
            }

            val menuButton = view.findViewById<ImageButton>(R.id.glean_comment_menu)
            // INVISIBLE keeps the button's space in the layout, so the header does not shift for
            // archived-course items.
            menuButton.visibility = if (props.course?.archived == true) View.INVISIBLE else View.VISIBLE

            // The listener is reassigned on every bind with the current props; clearView sets it
            // to null.
            view.findViewById<ImageButton>(R.id.glean_comment_menu).setOnClickListener {
                showMenu(view, props, feedItem, it)
            }
        }

        /**
         * Builds a fresh popup on each tap, so its visibility rules use the props from the latest
         * bind. Report abuse is not toggled here and keeps whatever visibility the menu resource
         * gives it.
         */
        private fun showMenu(view: View, props: Props, feedItem: FeedItem, it: View) {
            val popup = PopupMenu(view.context, view.findViewById<ImageButton>(R.id.glean_comment_menu))
            popup.inflate(R.menu.menu_feed_item_actions)
            val menu = popup.menu
            // Pin and unpin are exclusive: pin shows when the item may be pinned and is not pinned
            // yet, unpin when it already is.
            menu.findItem(R.id.glean_menu_pin)?.isVisible = props.canPin && !props.isPinned
            menu.findItem(R.id.glean_menu_unpin)?.isVisible = props.canPin && props.isPinned
            // Comment shows only for the four post types, when the ACL allows edit, and never for
            // audio content.
            menu.findItem(R.id.glean_menu_comment)?.isVisible = listOf(FeedItem.FeedItemType.POST_COURSE, FeedItem.FeedItemType.POST_READING_GROUP, FeedItem.FeedItemType.POST_SCHOOL, FeedItem.FeedItemType.POST_USER).contains(feedItem.itemType) && feedItem.acl?.can?.edit == true && feedItem.content !is UserContent.Audio
            menu.findItem(R.id.glean_delete)?.isVisible = feedItem.acl?.can?.delete == true
            popup.setOnMenuItemClickListener {
                onMenuItemSelected(view, props, feedItem, it)
            }
            popup.show()
        }

        /**
         * Returns true for every item, so the popup treats each click as handled. Unpin and
         * comment need a feed type and do nothing without one; delete and report do not need one.
         */
        private fun onMenuItemSelected(view: View, props: Props, feedItem: FeedItem, item: MenuItem): Boolean {
            when (item.itemId) {
                // Goes through showPinDialog, which asks first if this feed already has a pinned
                // item.
                R.id.glean_menu_pin -> showPinDialog(view.context, props.feedItem!!.id, props.feedType, feedItem.itemType)
                R.id.glean_menu_unpin -> {
                    if (props.feedType != null) {
                        store.dispatch(FeedRequests.UnpinItem(props.feedType, props.feedItem!!.id, feedItem.itemType))
                    }
                }
                R.id.glean_menu_comment -> {
                    if (props.feedType != null) {
                        view.context.openPostToFeed(props.feedType, props.feedItem!!.id)
                    }
                }
                R.id.glean_report_abuse -> {
                    store.dispatch(FeedbackAction.ShowReportContentDialog(FeedbackAction.ShowReportContentDialog.Target.FeedItem(props.feedItem!!.id)))
                }
                R.id.glean_delete -> {
                    showDeleteDialog(view.context, props.feedType, props.feedItem!!.id)
                }
            }
            return true
        }

        /**
         * The pending avatar request is cancelled before the image is cleared, so a late load
         * cannot fill a recycled row. The text views, pin marker and chip are not reset here.
         */
        fun clearView(view: View) {
            view.findViewById<FeedItemContextHeader>(R.id.glean_header_context).clear()
            AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(R.id.glean_avatar_image))
            view.findViewById<CircleImageView>(R.id.glean_avatar_image).setImageResource(0)
            view.findViewById<ImageButton>(R.id.glean_comment_menu).setOnClickListener(null)
        }
    }

    /**
     * Uses the ACL course, not targetCourse, and returns without binding if the course or the
     * creator is missing. The context header is skipped when the feed is already a course feed.
     */
    private fun bindCourseHeader(view: View, props: Props) {
        val course = props.course ?: return
        val user = props.creator ?: return
        if (props.feedType !is FeedType.Course) {
            view.findViewById<FeedItemContextHeader>(R.id.glean_header_context).bindCourse(course)
        }
        // The link ids "user" and "course" in the string open the creator and the course; any
        // other id falls back to the base provider.
        view.findViewById<TextView>(R.id.glean_header_subtitle).text = view.resources.getRichText(R.string.create_course_header, object : RichTextSpanProvider(view.context) {
            override val onLinkClicked: ((String) -> Unit)?
                get() = {
                    when (it) {
                        "user" -> context.openUser(user.id)
                        "course" -> context.openCourse(course.id)
                        else -> super.onLinkClicked?.invoke(it)
                    }
                }
        }, user.name, course.name)
    }

    /**
     * Combines the elapsed time with the item's reading groups. Each group becomes link markup,
     * and the markup is joined by ", "; two groups give "{{link:g1:A}}, {{link:g2:B}}", and a tap
     * passes that group id to openGroup.
     */
    private fun bindGroupsLine(view: View, props: Props) {
        val feedItem = props.feedItem ?: return
        val readingGroupIds = feedItem.acl?.readingGroupIds ?: emptyList()
        // Each reading group becomes a link whose id is the group id
        val nav = props.readingGroups?.takeIf { it.any() }?.let { list ->
            list.map { "{{link:${it.id}:${it.name}}}" }
                .fold(SpannableStringBuilder()) { b, s ->
                    if (b.isNotEmpty()) {
                        // The separator goes only between entries, so a single group gets none.
                        b.append(", ")
                    }
                    b.append(s)
                }
        }
        if (nav != null) {
            view.findViewById<TextView>(R.id.glean_header_groups_line).text = view.context.getRichText(R.string.feed_item_header_reading_groups, object : RichTextSpanProvider(view.context) {
                override val onLinkClicked: ((String) -> Unit)?
                    get() = {
                        if (readingGroupIds.any()) {
                            view.context.openGroup(it)
                        }
                    }
            }, feedItem.created.elapsedTimeString, nav)
        } else {
            // With no resolved groups, the line shows only the elapsed time.
            view.findViewById<TextView>(R.id.glean_header_groups_line).text = feedItem.created.elapsedTimeString
        }
    }

    /**
     * The string is chosen by friend count: 1, 2, or more. The last argument counts friends beyond
     * the first, so 4 ids give 3. The "user1" link opens the item's user and "user2" opens the
     * first friend.
     */
    private fun bindFriendsLine(view: View, props: Props) {
        val friendIds = props.feedItem?.friendIds ?: return
        view.findViewById<TextView>(R.id.glean_header_subtitle).text = view.resources.getRichText(when (friendIds.size) {
            1 -> R.string.feed_item_friends_count_1
            2 -> R.string.feed_item_friends_count_2
            else -> R.string.feed_item_friends_count_more
        }, object : RichTextSpanProvider(view.context) {
            override val onLinkClicked: ((String) -> Unit)?
                get() = {
                    when (it) {
                        "user1" -> props.user?.id?.let { view.context.openUser(it) }
                        "user2" -> props.friend1?.id?.let { view.context.openUser(it) }
                        else -> super.onLinkClicked?.invoke(it)
                    }
                }
        }, props.user?.name ?: "", props.friend1?.name ?: "", friendIds.size - 1)
    }

    /**
     * Needs both the group and its creator. The group link launches GroupFragment directly instead
     * of using openGroup.
     */
    private fun bindGroupCreation(view: View, props: Props) {
        val group = props.readingGroup ?: return
        val user = props.creator ?: return
        view.findViewById<TextView>(R.id.glean_header_subtitle).text = view.resources.getRichText(R.string.feed_item_group_created, object : RichTextSpanProvider(view.context) {
            override val onLinkClicked: ((String) -> Unit)?
                get() = {
                    when (it) {
                        "user" -> view.context.openUser(user.id)
                        "group" -> GroupFragment.launch(view.context, group.id)
                        else -> super.onLinkClicked?.invoke(it)
                    }
                }
        }, user.name, group.name)
    }

    /**
     * The string is chosen by joined-user count. The count argument is that size minus two, as
     * text, so 5 users give "3" beside the two named users.
     */
    private fun bindGroupMembers(view: View, props: Props) {
        val group = props.readingGroup ?: return
        val user1 = props.user1
        val user2 = props.user2
        view.findViewById<TextView>(R.id.glean_header_subtitle).text = view.resources.getRichText(when (props.feedItem?.userIds?.size) {
            1 -> R.string.feed_item_more_joined_group_1
            2 -> R.string.feed_item_more_joined_group_2
            else -> R.string.feed_item_more_joined_group_more
        }, object : RichTextSpanProvider(view.context) {
            override val onLinkClicked: ((String) -> Unit)?
                get() = {
                    when (it) {
                        "group" -> view.context.openGroup(group.id)
                        "user1" -> user1?.id?.let { view.context.openUser(it) }
                        "user2" -> user2?.id?.let { view.context.openUser(it) }
                        else -> super.onLinkClicked?.invoke(it)
                    }
                }
        }, user1?.name ?: "", user2?.name ?: "", ((props.feedItem?.userIds?.size ?: 0) - 2).toString(), group.name)
    }

    /**
     * Needs both the highlights and the form. The context header shows the course, or else the
     * school, unless the feed already is that course or school. A form without authors shows the
     * unknown-author string.
     */
    private fun bindHighlights(view: View, props: Props) {
        val highlights = props.feedItem?.highlights ?: return
        val form = props.form ?: return
        if (props.course != null && props.feedType !is FeedType.Course) {
            view.findViewById<FeedItemContextHeader>(R.id.glean_header_context).bindCourse(props.course)
        } else if (props.school != null && props.feedType !is FeedType.School) {
            view.findViewById<FeedItemContextHeader>(R.id.glean_header_context).bindSchool(props.school)
        }
        val author = form.authors?.firstOrNull()
        view.findViewById<TextView>(R.id.glean_header_subtitle).text = view.resources.getRichText(if (highlights.size == 1) R.string.feed_item_highlights_book_singular else R.string.feed_item_highlights_book_plural, object : RichTextSpanProvider(view.context) {
            override val onLinkClicked: ((String) -> Unit)?
                get() = {
                    when (it) {
                        "user" -> props.user?.id?.let { view.context.openUser(it) }
                        "author" -> author?.id?.let { view.context.openAuthor(it) }
                        "book" -> view.context.openBook(form.id)
                        else -> super.onLinkClicked?.invoke(it)
                    }
                }
        }, props.user?.name ?: "", form.title, author?.name ?: view.resources.getString(R.string.unknown_author_name), highlights.size)
    }

    /**
     * Needs the target course; a missing posting user gives an empty name and a link that does
     * nothing.
     */
    private fun bindPostCourse(view: View, props: Props) {
        val user = props.user ?: null
        val course = props.targetCourse ?: return
        if (props.feedType !is FeedType.Course) {
            view.findViewById<FeedItemContextHeader>(R.id.glean_header_context).bindCourse(course)
        }
        view.findViewById<TextView>(R.id.glean_header_subtitle).text = view.resources.getRichText(R.string.post_to_course_feed_by_friend, object : RichTextSpanProvider(view.context) {
            override val onLinkClicked: ((String) -> Unit)?
                get() = {
                    when (it) {
                        "postingUser" -> user?.id?.let { view.context.openUser(it) }
                        else -> super.onLinkClicked?.invoke(it)
                    }
                }
        }, user?.name ?: "")
    }

    /**
     * Has no early return: a missing user or group gives an empty name, and that link does
     * nothing.
     */
    private fun bindPostReadingGroup(view: View, props: Props) {
        val user = props.user
        val group = props.readingGroup
        view.findViewById<TextView>(R.id.glean_header_subtitle).text = view.resources.getRichText(R.string.post_shared_to_group_by_friend, object : RichTextSpanProvider(view.context) {
            override val onLinkClicked: ((String) -> Unit)?
                get() = {
                    when (it) {
                        "user" -> user?.id?.let { view.context.openUser(it) }
                        "group" -> group?.id?.let { view.context.openGroup(it) }
                        else -> super.onLinkClicked?.invoke(it)
                    }
                }
        }, user?.name ?: "", group?.name ?: "")
    }

    /**
     * The school context header is shown only when the school is known and the feed is not a
     * school feed.
     */
    private fun bindPostSchool(view: View, props: Props) {
        val user = props.user
        val school = props.targetSchool
        if (school != null && props.feedType !is FeedType.School) {
            view.findViewById<FeedItemContextHeader>(R.id.glean_header_context).bindSchool(school)
        }
        view.findViewById<TextView>(R.id.glean_header_subtitle).text = view.resources.getRichText(R.string.post_to_school_feed, object : RichTextSpanProvider(view.context) {
            override val onLinkClicked: ((String) -> Unit)?
                get() = {
                    when (it) {
                        "postingUser" -> user?.id?.let { view.context.openUser(it) }
                        "school" -> school?.id?.let { view.context.openSchool(it) }
                        else -> super.onLinkClicked?.invoke(it)
                    }
                }
        }, user?.name ?: "", school?.name ?: "")
    }

    private fun bindPostUser(view: View, props: Props) {
        val user = props.user
        val targetUser = props.targetUser
        // The own-feed string is used when both ids match, for example posting user "u1" on target
        // "u1". Two null ids also compare equal here.
        view.findViewById<TextView>(R.id.glean_header_subtitle).text = view.resources.getRichText(if (user?.id == targetUser?.id) {
            R.string.post_on_own_feed
        } else {
            R.string.post_to_feed_by_friend
        }, object : RichTextSpanProvider(view.context) {
            override val onLinkClicked: ((String) -> Unit)?
                get() = {
                    when (it) {
                        "postingUser" -> user?.id?.let { view.context.openUser(it) }
                        "targetUser" -> targetUser?.id?.let { view.context.openUser(it) }
                        else -> super.onLinkClicked?.invoke(it)
                    }
                }
        }, user?.name ?: "", targetUser?.name ?: "")
    }

    /**
     * The count of read-aloud ids (0 when missing) picks the plural form and fills the count. The
     * resulting text is then parsed for links, instead of going through getRichText.
     */
    private fun bindReadAlouds(view: View, props: Props) {
        val form = props.form ?: return
        if (props.course != null && props.feedType !is FeedType.Course) {
            view.findViewById<FeedItemContextHeader>(R.id.glean_header_context).bindCourse(props.course)
        } else if (props.school != null && props.feedType !is FeedType.School) {
            view.findViewById<FeedItemContextHeader>(R.id.glean_header_context).bindSchool(props.school)
        }
        val author = form.authors?.firstOrNull()
        val rawText = view.resources.getQuantityString(R.plurals.feed_item_read_aloud, props.feedItem?.readAloudIds?.size
                ?: 0, props.user?.name ?: "", form.title, author?.name ?: view.resources.getString(R.string.unknown_author_name), props.feedItem?.readAloudIds?.size ?: 0)
        view.findViewById<TextView>(R.id.glean_header_subtitle).text = rawText.parseRichText(object : RichTextSpanProvider(view.context) {
            override val onLinkClicked: ((String) -> Unit)?
                get() = {
                    when (it) {
                        "user" -> props.user?.id?.let { view.context.openUser(it) }
                        "author" -> author?.id?.let { view.context.openAuthor(it) }
                        "book" -> view.context.openBook(form.id)
                        else -> super.onLinkClicked?.invoke(it)
                    }
                }
        })
    }

    /**
     * When the form or the creator is missing, the subtitle is set to empty text, so no earlier
     * summary remains.
     */
    private fun bindReview(view: View, props: Props) {
        val form = props.form
        val user = props.creator
        view.findViewById<TextView>(R.id.glean_header_subtitle).text = if (form != null && user != null) {
            view.resources.getRichText(R.string.create_review_header, object : RichTextSpanProvider(view.context) {
                override val onLinkClicked: ((String) -> Unit)?
                    get() = {
                        when (it) {
                            "user" -> view.context.openUser(user.id)
                            "form" -> view.context.openBook(form.id)
                            else -> super.onLinkClicked?.invoke(it)
                        }
                    }
            }, user.name, form.title)
        } else ""
    }

    /**
     * If the feed already has a pinned item, a dialog that cannot be dismissed by cancelling asks
     * before the pin request is sent. Otherwise the item is pinned at once. Without a feed type
     * nothing happens.
     */
    private fun showPinDialog(context: Context, feedItemId: String, feedType: FeedType?, feedItemType: FeedItem.FeedItemType) {
        if (feedType == null) return
        if (instance.store.state.feeds.pinnedFeedItems[feedType.feedId] != null) {
            AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.pin_dialog_title))
                    .setMessage(context.getString(R.string.pin_dialog_message))
                    .setPositiveButton(context.getString(R.string.pin_dialog_confirm)) { di, i -> onPinConfirmed(feedType, feedItemId, feedItemType, di, i) }
                    .setNeutralButton(context.getString(android.R.string.cancel), null)
                    .setCancelable(false)
                    .create()
                    .show()
        } else {
            instance.store.dispatch(FeedRequests.PinItem(feedType, feedItemId, feedItemType))
        }
    }

    /**
     * Positive-button handler: sends the same pin request as the direct path in showPinDialog.
     */
    private fun onPinConfirmed(feedType: FeedType, feedItemId: String, feedItemType: FeedItem.FeedItemType, di: DialogInterface, i: Int) {
        instance.store.dispatch(FeedRequests.PinItem(feedType, feedItemId, feedItemType))
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; only confirm or the neutral cancel
     * button closes it.
     */
    private fun showDeleteDialog(context: Context, feedType: FeedType?, feedItemId: String) {
        AlertDialog.Builder(context).apply {
            setTitle(context.getString(R.string.delete_item_dialog_title))
            setMessage(context.getString(R.string.delete_item_dialog_message))
            setPositiveButton(context.getString(R.string.delete_item_dialog_confirm)) { di, i -> onDeleteConfirmed(feedType, feedItemId, context, di, i) }
            setNeutralButton(context.getString(android.R.string.cancel), null)
            setCancelable(false)
        }.create().show()
    }

    /**
     * After sending the delete request, leaves the screen if it is showing this item. It pops the
     * back stack when the current destination is the feed item destination, or else finishes a
     * HostActivity. Elsewhere the current screen stays.
     */
    private fun onDeleteConfirmed(feedType: FeedType?, feedItemId: String, context: Context, di: DialogInterface, i: Int) {
        instance.store.dispatch(FeedRequests.DeleteFeedItem(feedType, feedItemId))
        val navController = context.findAppCompatActivity()?.findNavControllerOrNull()
        if (navController != null && navController.currentDestination?.id == R.id.feedItemDestination) {
            navController.popBackStack()
        } else if (context.findAppCompatActivity() is HostActivity) {
            context.findAppCompatActivity()?.finish()
        }
    }
}
