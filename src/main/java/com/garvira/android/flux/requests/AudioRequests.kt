package com.garvira.android.flux.requests

import app.api.GarviraApiService
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.models.AudioContent
import com.garvira.android.network.models.UploadResponse
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import tw.geothings.rekotlin.Action
import java.io.File

object AudioRequests {

    /** Where a recording was made; named in the analytics of a recording. */
    enum class From(val analyticsPropertyName: String) {
        READER("reader"),
    }

    /** What a recording is for; named in the analytics of a recording. */
    enum class Type(val analyticsPropertyName: String) {
        ANNOTATION("annotation"),
        REPLY("reply"),
        READ_ALOUD_REPLY("read_aloud_reply"),
    }

    /**
     * Uploads the recorded file of the audio content. The upload id is handed on in Success, and
     * the caller that awaits this action reads it from the UploadResponse.
     */
    class UploadAudio(
        val audioContent: AudioContent?,
        val from: From?,
        val sessionId: String? = null,
    ) : DragonstoneRequest<UploadResponse>() {

        override fun buildRequestCall(client: GarviraApiService): Call<UploadResponse>? {
            // Without a recorded file there is nothing to upload.
            val file = audioContent?.filename?.let { File(it) } ?: return null
            return client.upload(RequestBody.create(MediaType.parse("audio/mp4"), file))
        }

        override fun onSuccess(result: UploadResponse, headers: Headers) {
            dispatch(Success(audioContent, result.uuid, sessionId))
        }

        override fun onFailure(error: Throwable) {
            dispatch(AudioActions.SetAudioContentState(AudioContent.State.UPLOAD_ERROR))
        }

        data class Success(val audioContent: AudioContent?, val uploadId: String, val sessionId: String?) : Action
    }
}
