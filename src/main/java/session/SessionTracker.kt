package session

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import speech.SpeechUtterance
import timber.log.Timber
import java.util.Locale

/**
 * The app's speech engine: one TextToSpeech for the whole process, made at start-up. Utterances
 * asked for before the engine is ready are spoken once it is.
 */
class SessionTracker(context: Context) {
    private var isReady = false
    private var pending: (() -> Unit)? = null

    private val textToSpeech = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) {
            isReady = true
            pending?.invoke()
        } else {
            Timber.w("Text to speech unavailable (status $status)")
        }
        pending = null
    }

    /**
     * Speaks [utterances] in [locale], in order, replacing whatever is being spoken. [listener]
     * hears of each utterance by its id.
     */
    fun speak(utterances: List<SpeechUtterance>, locale: Locale, listener: UtteranceProgressListener? = null) {
        val speakAll = {
            textToSpeech.language = locale
            textToSpeech.setOnUtteranceProgressListener(listener)
            utterances.forEachIndexed { index, utterance ->
                val queueMode = if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
                textToSpeech.speak(utterance.text, queueMode, null, utterance.id.toString())
            }
        }
        if (isReady) speakAll() else pending = speakAll
    }
}
