/*
 * Names the payer of a purchase; its JSON "type" field, whose one known value is "user", selects
 * User.
 */
package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

/** Who pays for a purchase. */
@JsonAdapter(PurchaserInfo.Adapter::class)
sealed class PurchaserInfo(val type: String) {
    data class User(val userId: String) : PurchaserInfo("user")

    class Adapter : TypedJsonAdapter<PurchaserInfo>("type", mapOf("user" to User::class.java), User::class.java)
}
