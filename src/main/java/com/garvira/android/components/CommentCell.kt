/*
 * Shows one feed comment in a list cell, built from store state: mapStateToProps looks up the
 * comment by commentId and its author by the comment's userId, and render binds text or audio
 * content, a report label, the author's name, avatar and date, and the actions. Taps open an
 * edit/delete/report popup menu, call the reply callback set through setOnUserClickListener, open
 * the author's profile, or dispatch a transcript request. unbind undoes what render sets (the
 * pending avatar load, the audio, the transcript state, a waiting layout listener and all click
 * listeners) so a reused view shows nothing from the previous comment.
 */
package com.garvira.android.components

import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import images.ImageUrls
import app.resources.ResourceIds
import app.resources.ResourceMenus
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.linkifyContent
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.setMenuItemsVisibility
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Comment
import com.garvira.android.models.User
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserReport
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.FormDialogFragment
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import de.hdodenhof.circleimageview.CircleImageView
import java.text.DateFormat

class CommentCell(
    owner: LifecycleOwner,
    private val feedItemId: String,
    private var commentId: String,
    private val userReport: UserReport?
) : StoreEpoxyModel<CommentCell.Props>(owner, ResourceIds.feed_item_comment_cell) {

    /**
     * Set from outside through setOnUserClickListener and called with the author's username when
     * Reply is tapped; while it is null, Reply does nothing.
     */
    private var userClickListener: ((String) -> Unit)? = null

    init {
        // The model id joins a fixed prefix with commentId, so cells for different comments get
        // different ids.
        id("FeedItemCommentCell", commentId)
    }

    /**
     * A no-argument Handler is tied to the looper of the thread that builds the cell; it is passed
     * to every TranscriptFetcher this cell creates.
     */
    private val handler = Handler()

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)

        // Without this movement method, the clickable spans that linkifyContent puts into the text
        // would not respond to taps.
        view.findViewById<GarviraTextView>(ViewIds.text).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun unbind(rootView: View) {
        // The pending avatar request is cancelled first, so a slow load cannot finish into a view
        // that now shows another comment.
        AppDependencies.requireUserSession().cancelRequest(rootView.findViewById<CircleImageView>(ViewIds.userAvatar))
        rootView.findViewById<AudioView>(ViewIds.audioView).reset()
        // A null transcript hides the transcript button, text and progress bar and drops the
        // button's listener. The next two lines undo the disabled state and the loading label that
        // requestTranscript sets.
        bindTranscript(rootView, null)
        rootView.findViewById<MaterialButton>(ViewIds.transcriptButton).isEnabled = true
        rootView.findViewById<MaterialButton>(ViewIds.transcriptButton).text = ""
        // render may leave a layout listener waiting in this tag; it is removed so a later layout
        // pass cannot load a previous author's avatar.
        val avatarView = rootView.findViewById<CircleImageView>(ViewIds.userAvatar)
        (avatarView.getTag(ViewIds.userAvatar) as? View.OnLayoutChangeListener)?.let { avatarView.removeOnLayoutChangeListener(it) }
        avatarView.setTag(ViewIds.userAvatar, null)

        rootView.findViewById<CircleImageView>(ViewIds.userAvatar).setImageResource(0)
        rootView.findViewById<GarviraTextView>(ViewIds.text).text = ""
        rootView.findViewById<TextView>(ViewIds.userName).text = ""
        // The menu button stays hidden until render checks the comment's permissions again.
        rootView.findViewById<ImageButton>(ViewIds.popupMenu).visibility = View.GONE
        rootView.findViewById<ImageButton>(ViewIds.popupMenu).setOnClickListener(null)
        rootView.findViewById<Button>(ViewIds.replyButton).setOnClickListener(null)
        rootView.findViewById<TextView>(ViewIds.userName).setOnClickListener(null)
        rootView.findViewById<CircleImageView>(ViewIds.userAvatar).setOnClickListener(null)

        super.unbind(rootView)

    }

    protected override fun mapStateToProps(appState: AppState): Props {
        // If the comment is not in the store, the user lookup gets a null key and Props has no
        // comment, so render draws nothing.
        val comment = appState.comments.objects[commentId] as Comment?
        val user = appState.users.objects[comment?.userId] as User?
        return Props(comment, user)
    }

    protected override fun render(props: Props, oldProps: Props?, view: View) {
        // With no comment, the method returns at once and the views keep the cleared values from
        // unbind.
        val comment = props.comment ?: return

        // The popup is built again on every tap, using the comment captured by this render.
        view.findViewById<ImageButton>(ViewIds.popupMenu).setOnClickListener {
            // Instantiating PopupMenu class
            val popup = PopupMenu(view.context, view.findViewById<ImageButton>(ViewIds.popupMenu))
            popup.inflate(ResourceMenus.feed_item_comment_cell_options_menu)
            val menu = popup.menu

            menu.setMenuItemsVisibility(comment.acl?.can, comment.content is UserContent.Audio)

            // The listener's result tells the popup whether the item was handled; see
            // onMenuItemSelected.
            popup.setOnMenuItemClickListener { item -> onMenuItemSelected(view, comment, item) }
            popup.show()

        }

        val content = comment.content
        // Only Text and Audio content are handled; any other content type changes neither the text
        // nor the audio view.
        if (content is UserContent.Text) {
            view.findViewById<GarviraTextView>(ViewIds.text).text = content.value.linkifyContent(view.context)
            view.findViewById<GarviraTextView>(ViewIds.text).visibility = View.VISIBLE
            view.findViewById<AudioView>(ViewIds.audioView).visibility = View.GONE
        } else if (content is UserContent.Audio) {

            // While the audio is still processing, the button fetches a transcript on tap.
            // Otherwise bindTranscript receives the stored transcript and hides all transcript
            // views when it is null.
            if (content.isProcessing) {
                view.findViewById<MaterialButton>(ViewIds.transcriptButton).visibility = View.VISIBLE
                view.findViewById<MaterialButton>(ViewIds.transcriptButton).setOnClickListener { clickedView ->
                    requestTranscript(view, comment, clickedView)
                }
            } else {
                val transcript = content.transcript
                bindTranscript(view, transcript)
            }
            view.findViewById<AudioView>(ViewIds.audioView).bindUserAudio(content)
            view.findViewById<GarviraTextView>(ViewIds.text).visibility = View.GONE
        }

        // The label appears only when the report is about this exact comment. Date style 3 is
        // DateFormat.SHORT, and a report with no author name shows an empty name.
        if (userReport != null && userReport.contentId == comment.id) {
            view.findViewById<TextView>(ViewIds.reportLabel).text = view.context.getString(
                    StringIds.user_report_label,
                    DateFormat.getDateInstance(3).format(userReport.created.date),
                    userReport.author?.name?.toString() ?: "")
            view.findViewById<TextView>(ViewIds.reportLabel).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(ViewIds.reportLabel).visibility = View.GONE
        }

        // Name, avatar, date, reply and profile taps are bound only when the author is in the
        // store; otherwise those views keep the cleared values from unbind.
        props.user?.let { user ->
            view.findViewById<TextView>(ViewIds.userName).text = user.name.toString()

            val image = user.image
            val avatarView = view.findViewById<CircleImageView>(ViewIds.userAvatar)
            (avatarView.getTag(ViewIds.userAvatar) as? View.OnLayoutChangeListener)?.let { avatarView.removeOnLayoutChangeListener(it) }
            avatarView.setTag(ViewIds.userAvatar, null)
            if (image != null) {
                // When the view already has a size and no layout is pending, its width sets the
                // requested image size; for example, a width of 120 px loads
                // ImageUrls.resize(image, 120).
                if (avatarView.width > 0 && avatarView.height > 0 && !avatarView.isLayoutRequested) {
                    AppDependencies.requireUserSession()
                            .load(ImageUrls.resize(image, avatarView.width))
                            .into(avatarView)
                } else {
                    // Before layout the width is unknown or stale, so the load waits for the next
                    // layout. The listener is kept in the view's tag so that unbind or the next
                    // render can remove it.
                    avatarView.addOnLayoutChangeListener(
                            object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    v: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int
                                ) {
                                    // The listener removes itself first, so it loads the avatar
                                    // only once even if layout runs again.
                                    v.removeOnLayoutChangeListener(this)
                                    AppDependencies.requireUserSession()
                                            .load(ImageUrls.resize(image, view.findViewById<CircleImageView>(ViewIds.userAvatar).width))
                                            .into(view.findViewById<CircleImageView>(ViewIds.userAvatar))
                                }
                            }.also { avatarView.setTag(ViewIds.userAvatar, it) }
                    )
                }
            }
            view.findViewById<TextView>(ViewIds.commentDate).text = view.context.getString(StringIds.feed_item_comment_date_s, comment.created.elapsedTimeString)

            // Reply passes the author's username rather than the user id.
            view.findViewById<Button>(ViewIds.replyButton).setOnClickListener { userClickListener?.invoke(user.username) }

            view.findViewById<TextView>(ViewIds.userName).setOnClickListener { view.context.openUser(comment.userId) }

            view.findViewById<CircleImageView>(ViewIds.userAvatar).setOnClickListener { view.context.openUser(comment.userId) }

        }

        val can = comment.acl?.can
        // The menu button is shown only when the comment's acl allows edit or delete; a null acl
        // hides it.
        view.findViewById<ImageButton>(ViewIds.popupMenu).visibility =
                if (can != null && (can.edit || can.delete)) View.VISIBLE
                else View.GONE
    }

    fun setOnUserClickListener(listener: ((String) -> Unit)?) {
        userClickListener = listener
    }

    data class Props(
        val comment: Comment?,
        val user: User?
    )

    /**
     * Returns true for the three handled items and false for any other id, so the popup can treat
     * that click as unhandled.
     */
    private fun onMenuItemSelected(view: View, comment: Comment, item: MenuItem): Boolean {
        when (item.itemId) {
            ViewIds.menuEdit -> editComment(view, comment)
            // Delete uses the commentId passed to the constructor, while edit and report use
            // comment.id from the store.
            ViewIds.menuDelete -> confirmDelete(view)
            ViewIds.menuReport -> store.dispatch(
                    FeedbackAction.ShowReportContentDialog(
                            FeedbackAction.ShowReportContentDialog.Target.Comment(feedItemId, comment.id)))
            else -> return false
        }
        return true
    }

    /**
     * The button stays disabled with its loading label and the progress bar stays visible until
     * bindTranscript or unbind resets them.
     */
    private fun requestTranscript(view: View, comment: Comment, clickedView: View) {
        view.findViewById<MaterialButton>(ViewIds.transcriptButton).text = clickedView.resources.getString(StringIds.transcript_loading)
        view.findViewById<ProgressBar>(ViewIds.transcriptProgress).visibility = View.VISIBLE
        view.findViewById<MaterialButton>(ViewIds.transcriptButton).isEnabled = false
        // Each tap creates a new fetcher. Its retry is passed as a callback inside the request,
        // and it uses the comment's own feedItemId rather than the cell's.
        val fetcher = TranscriptFetcher(comment.feedItemId, comment.id, handler, store)
        store.dispatch(FeedRequests.FetchCommentTranscript(comment.feedItemId, comment.id, fetcher::retry))
    }

    /**
     * With a transcript, the button is enabled and labelled to show it, and the text is filled but
     * kept hidden until toggleTranscript. With null, every transcript view is hidden.
     */
    private fun bindTranscript(fromView: View, transcript: String?) {
        transcript?.let {
            fromView.findViewById<MaterialButton>(ViewIds.transcriptButton).isEnabled = true
            fromView.findViewById<ProgressBar>(ViewIds.transcriptProgress).visibility = View.GONE
            fromView.findViewById<MaterialButton>(ViewIds.transcriptButton).visibility = View.VISIBLE
            fromView.findViewById<MaterialButton>(ViewIds.transcriptButton).text = fromView.context.getString(StringIds.show_transcript)
            fromView.findViewById<TextView>(ViewIds.transcriptText).text = transcript
            fromView.findViewById<TextView>(ViewIds.transcriptText).visibility = View.GONE
            fromView.findViewById<MaterialButton>(ViewIds.transcriptButton).setOnClickListener { view ->
                toggleTranscript(fromView, view)
            }
        } ?: run {
            fromView.findViewById<MaterialButton>(ViewIds.transcriptButton).visibility = View.GONE
            fromView.findViewById<MaterialButton>(ViewIds.transcriptButton).setOnClickListener(null)
            fromView.findViewById<TextView>(ViewIds.transcriptText).visibility = View.GONE
            fromView.findViewById<ProgressBar>(ViewIds.transcriptProgress).visibility = View.GONE
        }
    }

    private fun toggleTranscript(fromView: View, view: View) {
        // The current state comes from the text view's visibility, so each tap flips both the text
        // and the button label between show and hide.
        val isVisible = fromView.findViewById<TextView>(ViewIds.transcriptText).visibility == View.VISIBLE
        fromView.findViewById<TextView>(ViewIds.transcriptText).visibility = if (isVisible) View.GONE else View.VISIBLE
        fromView.findViewById<MaterialButton>(ViewIds.transcriptButton).text = view.context.getString(if (isVisible) StringIds.show_transcript else StringIds.hide_transcript)
    }

    private fun confirmDelete(view: View) {
        val builder = AlertDialog.Builder(view.context)
        builder.setTitle(view.context.getString(StringIds.delete_comment_title))
        builder.setMessage(view.context.getString(StringIds.delete_comment_message))
        // Only Yes deletes. Cancel is the neutral button, and because the dialog is not
        // cancelable, back or an outside tap cannot close it.
        builder.setPositiveButton(view.context.getString(android.R.string.yes)) { _, _ ->
            store.dispatch(FeedRequests.DeleteComment(feedItemId, commentId))
        }
        builder.setNeutralButton(view.context.getString(android.R.string.cancel), null)
        builder.setCancelable(false)
        builder.create().show()
    }

    private fun editComment(view: View, comment: Comment) {
        // Without an AppCompatActivity in the view's context, editing silently does nothing.
        val activity = view.context.findAppCompatActivity() ?: return
        val fragmentManager = activity.supportFragmentManager ?: return
        val builder = FormDialogFragment.FormDialogBuilder()
        // Joins the text parts of a text comment into the initial value of the form
        val text = (comment.content as? UserContent.Text)?.value?.joinToString("") { it.text }
        builder.setInputText(text)
        builder.setType(FormField.InputType.TEXT_MULTILINE)
        builder.setButtonTextResId(android.R.string.ok)
        val dialog = builder.build()
        dialog.setOnSubmit { value ->
            if (value.isNotBlank()) {
                store.dispatch(FeedRequests.UpdateComment(feedItemId, comment.id, value))
            }
        }
        dialog.show(fragmentManager, null)
    }

}
