/*
 * Shows a bottom sheet where the user either types text or records audio, then returns the result
 * to the caller as a fragment result. newInstance packs the request key, hint, initial text, audio
 * options and client data into arguments, and the other methods read them back from there.
 * applyVisualState is where visibility, focus, the recorder and the send button's action are set
 * for each of four states. Text is sent at once, but recorded audio is first uploaded through the
 * store and only its returned uuid is sent. getClientData and getResult unpack the bundle that
 * sendResult builds.
 */
package com.garvira.android.ui

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import app.auth.AppComponent
import app.auth.AppConfig
import app.resources.ColorIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.extensions.clearFocusAndHideKeyboard
import com.garvira.android.extensions.putJson
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.garvira.android.extensions.toAcceptLanguage
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.models.AudioContent
import com.garvira.android.models.RawUserContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class UserContentInputDialogFragment :
    BaseBottomSheetFragment(ResourceIds.dialogUserContentInput),
    AppComponent {

    companion object {

        /**
         * Reads the client data that sendResult copies from the arguments into the result bundle;
         * null when the caller passed none.
         */
        fun getClientData(bundle: Bundle): Bundle? {
            return bundle.getBundle("client_data")
        }

        /**
         * Parses the JSON string that sendResult stores under "result" back into a RawUserContent;
         * a bundle without that key gives null.
         */
        fun getResult(bundle: Bundle): RawUserContent? {
            return bundle.getString("result", null)?.let {
                return AppConfig.gson.create().fromJson(it, object : TypeToken<RawUserContent>() {}.type)
            }
        }

        /**
         * requestKey is the only required value and becomes the fragment result key. Null options
         * are left out of the arguments, and a hint of 0 is stored but skipped by onViewCreated.
         */
        fun newInstance(
            requestKey: String,
            @StringRes textHintResId: Int = 0,
            textInput: String? = null,
            audioFrom: AudioRequests.From? = null,
            audioType: AudioRequests.Type? = null,
            clientData: Bundle? = null
        ): UserContentInputDialogFragment {
            return UserContentInputDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("request_key", requestKey)
                    putInt("text_hint_res_id", textHintResId)
                    if (textInput != null) {
                        putString("text_input", textInput)
                    }
                    if (audioFrom != null) {
                        putSerializable("audio_from", audioFrom)
                    }
                    if (audioType != null) {
                        putSerializable("audio_type", audioType)
                    }
                    if (clientData != null) {
                        putBundle("client_data", clientData)
                    }
                }
            }
        }
    }

    /**
     * Holds a color resource id, which backgroundColorRes reports to the base sheet.
     */
    private val layoutResId: Int = ColorIds.dialogBackground

    override val backgroundColorRes: Int?
        get() = layoutResId

    private fun getAudioFrom(): AudioRequests.From? {
        return arguments?.getSerializable("audio_from") as? AudioRequests.From
    }

    private fun getAudioType(): AudioRequests.Type? {
        return arguments?.getSerializable("audio_type") as? AudioRequests.Type
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val superDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The behavior is set once the dialog shows, so the sheet opens fully expanded and can't
        // be hidden by dragging.
        superDialog.setOnShowListener {
            val bottomSheet = superDialog.behavior
            bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheet.skipCollapsed = true
            bottomSheet.isHideable = false
        }
        return superDialog
    }

    override fun onDestroyView() {
        // Resets the recorder view before the base class handles view teardown.
        view?.findViewById<AudioView>(ViewIds.audioRecordView)?.reset()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getInt yields 0 for a missing key, so 0 means no custom hint.
        arguments?.getInt("text_hint_res_id")?.takeIf { it != 0 }?.let {
            view.findViewById<InputFieldWithReactions>(ViewIds.inputField).setHint(it)
        }
        arguments?.getString("text_input")?.let {
            view.findViewById<InputFieldWithReactions>(ViewIds.inputField).setText(it)
        }
        view.findViewById<ImageButton>(ViewIds.selectAudioButton).setOnClickListener {
            applyVisualState(VisualState.AudioRecording)
        }
        view.findViewById<ImageButton>(ViewIds.selectTextButton).setOnClickListener {
            applyVisualState(VisualState.TextInput)
        }
        // The sheet always opens in text mode, whatever audio options were passed; the two buttons
        // switch between text and recording.
        applyVisualState(VisualState.TextInput)
    }

    private val audioRecordListener = object : AudioView.RecordListener {
        override fun onRecordSaved(fileName: String) {
            // Only READ_ALOUD_REPLY is handled: the saved file is stored as recorded content and
            // the sheet moves to AudioRecorded, so Send uploads it. Any other or missing type
            // throws IllegalStateException through error.
            when (val audioType = getAudioType()) {
                AudioRequests.Type.READ_ALOUD_REPLY -> {
                    val audioContent = AudioContent.ReadAloudReply(
                        state = AudioContent.State.RECORDED,
                        audioPath = fileName
                    )
                    store.dispatch(AudioActions.SetAudioContent(audioContent))
                    applyVisualState(VisualState.AudioRecorded(audioContent))
                }
                else -> {
                    error("unsupported audio type $audioType")
                }
            }
        }

        // Discarding a take clears the stored audio and returns to AudioRecording, which resets
        // the recorder and shows its prompt again.
        override fun cancel() {
            store.dispatch(AudioActions.ClearAudioContent())
            applyVisualState(VisualState.AudioRecording)
        }
    }

    private fun applyVisualState(visualState: VisualState) {
        // Does nothing when the fragment has no view.
        val theView = view ?: return
        theView.findViewById<InputFieldWithReactions>(ViewIds.inputField).let { inputField ->
            inputField.visibility = when (visualState) {
                is VisualState.TextInput -> View.VISIBLE
                is VisualState.AudioRecording, is VisualState.AudioRecorded, is VisualState.Uploading -> View.GONE
            }
            // Each toggle button follows its panel: the audio button shows only with the text
            // field and the text button only with the recorder, so the visible button offers the
            // mode that isn't on screen.
            theView.findViewById<ImageButton>(ViewIds.selectAudioButton).apply {
                visibility = when (inputField.visibility == View.VISIBLE) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
            }
        }
        theView.findViewById<AudioView>(ViewIds.audioRecordView).let { audioRecordView ->
            audioRecordView.visibility = when (visualState) {
                is VisualState.AudioRecording, is VisualState.AudioRecorded -> View.VISIBLE
                is VisualState.TextInput, is VisualState.Uploading -> View.GONE
            }
            theView.findViewById<ImageButton>(ViewIds.selectTextButton).apply {
                visibility = when (audioRecordView.visibility == View.VISIBLE) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
            }
        }
        theView.findViewById<TextView>(ViewIds.uploadingLabel).let { uploadingLabel ->
            uploadingLabel.visibility = when (visualState) {
                is VisualState.Uploading -> View.VISIBLE
                is VisualState.TextInput, is VisualState.AudioRecording, is VisualState.AudioRecorded -> View.GONE
            }
            // The spinner mirrors the uploading label, so both are visible only while Uploading.
            theView.findViewById<ProgressBar>(ViewIds.uploadingSpinner).apply {
                visibility = when (uploadingLabel.visibility == View.VISIBLE) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
            }
        }
        theView.findViewById<InputFieldWithReactions>(ViewIds.inputField).let { inputField ->
            when (visualState) {
                is VisualState.TextInput -> {
                    // Focus and keyboard are requested in a post, so they run after this pass has
                    // made the field visible.
                    inputField.post { inputField.requestFocusAndShowKeyboard() }
                }
                else -> {
                    inputField.clearFocusAndHideKeyboard()
                }
            }
        }
        // AudioRecorded and Uploading leave the recorder untouched, so the recorded take stays on
        // it during the upload and after a failed one.
        theView.findViewById<AudioView>(ViewIds.audioRecordView).let { audioRecordView ->
            when (visualState) {
                is VisualState.AudioRecording -> {
                    audioRecordView.reset()
                    audioRecordView.showRecordPrompt(audioRecordListener, getAudioType())
                }
                is VisualState.TextInput -> {
                    audioRecordView.reset()
                }
                is VisualState.Uploading -> Unit
                is VisualState.AudioRecorded -> Unit
            }
        }
        // Send submits text, uploads the recorded content, or is disabled with no listener. The
        // disabled branches return early, so only the first two reach isEnabled = true.
        theView.findViewById<MaterialButton>(ViewIds.sendButton).let { sendButton ->
            when (visualState) {
                is VisualState.TextInput -> {
                    sendButton.setOnClickListener {
                        submitText()
                    }
                }
                is VisualState.AudioRecorded -> {
                    sendButton.setOnClickListener {
                        uploadAudio(visualState.audioContent)
                    }
                }
                is VisualState.AudioRecording, is VisualState.Uploading -> {
                    sendButton.setOnClickListener(null)
                    sendButton.isEnabled = false
                    return
                }
            }
            sendButton.isEnabled = true
        }
    }

    /**
     * The four screen states; only AudioRecorded carries data, which is the content that Send
     * uploads.
     */
    private sealed class VisualState {

        object TextInput : VisualState()

        object AudioRecording : VisualState()

        data class AudioRecorded(
            val audioContent: AudioContent
        ) : VisualState()

        object Uploading : VisualState()
    }

    private fun submitText() {
        val theView = view ?: return
        val text = theView.findViewById<InputFieldWithReactions>(ViewIds.inputField).text
        // Blank text sends nothing and leaves the sheet open.
        if (text.isBlank()) {
            return
        }
        sendResult(RawUserContent.Text(text = text))
        dismiss()
    }

    private fun uploadAudio(audioContent: AudioContent) {
        // Runs in the view's lifecycle scope, so destroying the view cancels the wait for the
        // upload.
        viewLifecycleOwner.lifecycleScope.launch {
            applyVisualState(VisualState.Uploading)
            val action = AudioRequests.UploadAudio(
                audioContent = audioContent,
                from = getAudioFrom(),
            )
            store.dispatch(action)
            val uuid: String? = try {
                // A null completion result and a thrown exception both leave uuid null.
                action.awaitCompletion()?.uuid
            } catch (e: Exception) {
                // CancellationException is caught too, but shows no error message
                if (e !is CancellationException) {
                    view?.let {
                        Snackbar.make(
                            it.findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout),
                            StringIds.audioUploadError,
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
                null
            }
            // A null uuid returns to AudioRecorded with the same content, which re-arms Send so
            // the user can retry.
            when (uuid) {
                null -> {
                    applyVisualState(VisualState.AudioRecorded(audioContent))
                }
                else -> {
                    val acceptLanguage = Locale.getDefault().toAcceptLanguage()
                    // The audio is sent by reference: the uploaded uuid, a fixed encoding and
                    // sample rate, and the default locale as an Accept-Language value.
                    val result = RawUserContent.Audio(
                        uuid = uuid,
                        encoding = "AMR_WB",
                        locale = acceptLanguage,
                        sampleRateHertz = 16000
                    )
                    sendResult(result)
                    dismiss()
                }
            }
        }
    }

    private fun sendResult(result: RawUserContent) {
        val bundle = Bundle().apply {
            this.putJson("result", result)
            arguments?.getBundle("client_data")?.let { clientData ->
                putBundle("client_data", clientData)
            }
        }
        // checkNotNull throws IllegalStateException if request_key is missing; newInstance always
        // sets it. The keys in the bundle match those that getResult and getClientData read.
        parentFragmentManager.setFragmentResult(checkNotNull(arguments?.getString("request_key")), bundle)
    }
}
