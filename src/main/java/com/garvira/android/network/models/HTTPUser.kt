package com.garvira.android.network.models

import com.garvira.android.models.ReadingObjectives as UserReadingObjectives

/** Bodies and answers of the users/ calls and of the lists of users they give. */
object HTTPUser {

    /** A pending request (to join a course or a reading group); the token revokes it. */
    data class RequestToken(val token: String)

    /** One entry of a list of users: the user's id. */
    data class UserResult(val user: String)

    /** Sets the payment method on file; null removes it. */
    data class UserStripe(val paymentMethodId: String?)

    /** The push token of this device. */
    data class DeviceToken(val deviceToken: String)

    /** Sets the user's daily reading objectives. */
    data class ReadingObjectives(val readingObjectives: UserReadingObjectives)
}
