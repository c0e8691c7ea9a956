/*
 * Rejects blank or whitespace-only text with an error message resource and returns null to accept
 * anything else.
 */
package app.audio

import app.resources.R
import com.garvira.android.components.FormField

internal object EmptyTextValidator : (String) -> FormField.FormStatus.Error? {

    override fun invoke(text: String): FormField.FormStatus.Error? =
            if (text.isBlank()) FormField.FormStatus.Error(textResId = R.string.type_notes_to_use_read_aloud)
            else null
}
