package speech

/** One text to speak; [id] names it to the speech engine's progress listener. */
data class SpeechUtterance(val id: Int, val text: String)
