/*
 * Maps an ApiException's HTTP status, together with its field and code strings, to a localized
 * message, using the generic message for anything unmatched.
 */
package app.api

import android.content.Context
import app.resources.StringIds

fun ApiException.toErrorMessage(context: Context): String? {
    val id =
        when (code()) {
            409 ->
                when (field) {
                    "email" -> StringIds.errorEmailAlreadyUsed
                    "username" -> StringIds.errorUsernameAlreadyUsed
                    else -> StringIds.errorGeneric
                }
            406 ->
                when {
                    field == "username" -> StringIds.errorInvalidUsername
                    field == "email" -> StringIds.errorInvalidEmail
                    // A password error gets its own message only when code is "not-strong-enough";
                    // other password errors fall to the generic text.
                    field == "password" && this.code == "not-strong-enough" -> StringIds.errorPasswordTooWeak
                    else -> StringIds.errorGeneric
                }
            403 -> StringIds.errorForbidden
            404 -> StringIds.errorNotFound
            402 ->
                if (code == "no-subscription") {
                    return null
                } else {
                    StringIds.errorGeneric
                }
            else -> StringIds.errorGeneric
        }

    return context.getString(id)
}
