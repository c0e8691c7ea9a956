/*
 * A chat-style input field that combines a text editor, a reaction picker button and an audio
 * recording control, driven by the app's flux store. Construction inflates the layout and wires
 * the buttons, but the store is only connected once bindAudio runs; after that, store updates are
 * mapped by mapState into Props and applied by onPropsChanged. The from, type and audioAnnotation
 * values saved by bindAudio are read later, when the audio button is tapped or an upload is sent.
 * A MotionLayout moves between a collapsed start state and an audio-expanded end state. The shared
 * audioActionButton switches between a react icon that collapses the field and a send icon that
 * uploads.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.LifecycleOwner
import app.analytics.Action
import app.auth.AppComponent
import app.resources.R
import com.garvira.android.extensions.clearFocusAndHideKeyboard
import com.garvira.android.extensions.openReactions
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.models.Features
import com.garvira.android.models.hasFeature

class InputFieldWithReactions(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), AppComponent {
    /**
     * Null until bindAudio connects the store; it is terminated and replaced on each rebind, and
     * dropped by clearAudio.
     */
    private var subscription: StoreConnection? = null
    private var audioAnnotation: AudioView.RecordListener? = null
    /**
     * Both are set by bindAudio, but clearInput later sets type to ANNOTATION and startReply sets
     * it to REPLY, so the value seen by the record prompt and logging depends on which of these
     * ran last.
     */
    private var from: AudioRequests.From? = null
    private var type: AudioRequests.Type? = null

    var sessionId: String? = null

    /**
     * Read inside mapState, so a change only affects the add-audio button at the next store
     * update.
     */
    var audioEnabled = false

    init {
        inflate(context, R.layout.input_field_with_reactions, this)

        findViewById<ImageButton>(R.id.reactButton).setOnClickListener { openReactionPicker(context, it) }
        findViewById<ImageButton>(R.id.addAudioButton).setOnClickListener { onAudioButtonClick(it) }
        showReactButton()

        findViewById<GarviraEditText>(R.id.editText).setMentionTokenizer()

        audioEnabled = true
    }


    private data class Props(
        val characterForInputField: String?,
        val audioAnnotation: AudioContent.Annotation?,
        val canAudio: Boolean
    )

    /**
     * canAudio needs all three conditions: being offline, lacking RECORD_AUDIO or having
     * audioEnabled false each give false. audioAnnotation is null whenever the current audio
     * content is not an Annotation, which makes onPropsChanged collapse the field.
     */
    private fun mapState(state: AppState): Props {
        return Props(
            characterForInputField = state.reactions.inputCharacter,
            audioAnnotation = state.audioContent.audioContent as? AudioContent.Annotation,
            canAudio = !state.ui.isOffline &&
                    state.currentUser.hasFeature(Features.RECORD_AUDIO) &&
                    audioEnabled
        )
    }

    private fun logRecordStart(from: AudioRequests.From, type: AudioRequests.Type) {
        val props = mapOf(
            "context" to from.analyticsPropertyName,
            "type" to type.analyticsPropertyName
        )
        eventReporter.trackEvent(
            Action.MapAction(
                name = "Start Record Audio Content",
                metadata = props
            )
        )
    }

    private fun showUploadingDialog() {
        store.dispatch(FeedbackAction.ShowUploadingDialog())
    }

    private fun openReactionPicker(context: Context, view: View) {
        context.openReactions(ReactionTarget.InputFieldReaction())
    }

    val text: String
        get() {
            return this.findViewById<GarviraEditText>(R.id.editText).text.toString()
        }

    /**
     * The record prompt appears only if bindAudio received a listener, and logging happens only if
     * both from and type are set. clearInput runs last, because it resets type to ANNOTATION and
     * the prompt and log must see the earlier value.
     */
    private fun onAudioButtonClick(view: View) {
        val inputWithReactions = findViewById<MotionLayout>(R.id.inputWithReactions)
        inputWithReactions.transitionToEnd()

        this.audioAnnotation?.let {
            findViewById<AudioView>(R.id.audioView).showRecordPrompt(it, this.type)
        }

        val from = this.from
        val type = this.type

        if (from != null && type != null) {
            logRecordStart(from, type)
        }

        clearInput()
    }

    private fun onPropsChanged(props: Props, prev: Props?) {
        // A character is inserted at the cursor only when it differs from the previous props, so a
        // repeated identical state does not insert it twice. The follow-up dispatch with null lets
        // a later pick of the same character count as a change again.
        if (props.characterForInputField != prev?.characterForInputField) {
            props.characterForInputField?.let { character ->
                findViewById<GarviraEditText>(R.id.editText).let { editText ->
                    editText.text.insert(editText.selectionStart, character)
                    store.dispatch(ReactionsActions.AddEmojiIntoInputFiled(null))
                }
            }
        }

        // Without an annotation the field returns to its collapsed start state, the react button
        // comes back and any recording UI is reset.
        if (props.audioAnnotation == null) {
            findViewById<MotionLayout>(R.id.inputWithReactions).transitionToStart()
            showReactButton()
            findViewById<AudioView>(R.id.audioView).reset()
        }

        if (props.audioAnnotation?.state == AudioContent.State.UPLOADING) {
            showUploadingDialog()
        }

        // Runs on every update, so it overrides the visibility that bindAudio set.
        findViewById<ImageButton>(R.id.addAudioButton).visibility= if (props.canAudio) {
            View.VISIBLE
        } else {
            View.GONE
        }

    }

    /**
     * audioActionButton is shared: here it shows the react icon and collapses the field, while
     * showUploadButton gives it the send icon and upload click.
     */
    private fun showReactButton() {

        findViewById<ImageButton>(R.id.audioActionButton).apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.icon_outline_grey_react)
            setOnClickListener { onCollapseClick(it) }
        }
    }

    private fun onCollapseClick(view: View) {
        findViewById<MotionLayout>(R.id.inputWithReactions).transitionToStart()
        findViewById<AudioView>(R.id.audioView).reset()
    }

    /**
     * Stops store updates, so onPropsChanged no longer changes the add-audio button; bindAudio
     * must run again to restore them.
     */
    fun clearAudio() {
        this.subscription?.terminate()
        this.subscription = null
        findViewById<AudioView>(R.id.audioView).reset()
        findViewById<ImageButton>(R.id.addAudioButton).visibility = View.GONE
    }

    fun bindAudio(
        owner: LifecycleOwner,
        from: AudioRequests.From,
        type: AudioRequests.Type,
        audioAnnotation: AudioView.RecordListener? = null
    ) {
        // The old connection is terminated first, so repeated binds leave one active subscription.
        subscription?.terminate()
        subscription = connect(store, owner, ::mapState, ::onPropsChanged)

        this.audioAnnotation = audioAnnotation
        this.from = from
        this.type = type

        // The add-audio button is shown only when a listener is supplied. The next store update
        // may still hide it through canAudio.
        if(audioAnnotation != null) {
            audioAnnotation?.let {
                findViewById<AudioView>(R.id.audioView).showRecordPrompt(it, type)
            }

            findViewById<ImageButton>(R.id.addAudioButton).visibility = View.VISIBLE
        } else {
            findViewById<ImageButton>(R.id.addAudioButton).visibility = View.GONE
        }

        findViewById<AudioView>(R.id.audioView).visibility = View.GONE

    }

    fun collapseInput() {
        findViewById<MotionLayout>(R.id.inputWithReactions).transitionToStart()
        showReactButton()
    }

    /**
     * Besides clearing the text and hiding the keyboard, this switches the next recording back to
     * ANNOTATION.
     */
    fun clearInput() {
        findViewById<GarviraEditText>(R.id.editText).apply {
            text?.clear()
            clearFocusAndHideKeyboard()
        }
        this.type = AudioRequests.Type.ANNOTATION
    }

    /**
     * When a name is given, the text is prefilled with the replying-to string and the cursor moves
     * to its end. Setting REPLY makes the next recording prompt and log a reply.
     */
    fun startReply(userName: String? = null) {

        userName?.let { userName ->
            findViewById<GarviraEditText>(R.id.editText).apply {
                setText(context.getString(R.string.input_replying_to, userName), TextView.BufferType.EDITABLE)
                setSelection(findViewById<GarviraEditText>(R.id.editText).text.length)
            }

        }
        findViewById<GarviraEditText>(R.id.editText).apply {
            requestFocusAndShowKeyboard()
        }

        this.type = AudioRequests.Type.REPLY

    }

    fun setHint(string: Int) {
        findViewById<GarviraEditText>(R.id.editText).apply {
            hint = context.getString(string)
        }
    }
    /**
     * The listener receives only the focus flag, not the view.
     */
    fun setOnFocusChangeListener(listener: (Boolean) -> Unit) {
        findViewById<GarviraEditText>(R.id.editText).apply {
            onFocusChangeListener = OnFocusChangeListener { view, hasFocus ->
                onFocusChanged(listener, view, hasFocus)
            }
        }
    }

    private fun onFocusChanged(listener: (Boolean) -> Unit, view: View, hasFocus: Boolean) {
        listener.invoke(hasFocus)
    }

    fun setText(body: String) {
        findViewById<GarviraEditText>(R.id.editText).setText(body, TextView.BufferType.EDITABLE)
    }

    /**
     * The default sender reads from and sessionId when the button is clicked, not when this method
     * is called, so from is null if bindAudio never ran.
     */
    fun showUploadButton(audioContent: AudioContent, send: (AudioContent) -> Unit = {
        store.dispatch(
            AudioRequests.UploadAudio(
                audioContent = it,
                from = from,
                sessionId = sessionId
            )
        )
    }) {

        findViewById<ImageButton>(R.id.audioActionButton).apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.icon_send_arrow)
            setOnClickListener { onUploadClick(send, audioContent, it) }
        }
    }

    private fun onUploadClick(
        send: (AudioContent) -> Unit,
        audioContent: AudioContent,
        it: View
    ) {
        send(audioContent)
    }

    /**
     * Removes the line limit and swaps the react button icon to a left arrow.
     */
    fun expandInput() {
        findViewById<GarviraEditText>(R.id.editText).apply {
            maxLines = Int.MAX_VALUE
        }
        findViewById<ImageButton>(R.id.reactButton).apply {
            setImageResource(R.drawable.icon_arrow_left_gray)
        }
    }

}
