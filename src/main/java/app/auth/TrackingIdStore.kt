/*
 * Keeps a random UUID string in SharedPreferences under one key. create loads the stored value, or
 * makes and saves a new one. The returned object then serves that value from memory. Changes are
 * written back with apply(), and reset swaps in a fresh UUID.
 */
package app.auth

import android.content.SharedPreferences
import androidx.annotation.AnyThread
import java.util.UUID

interface TrackingIdStore {
    @get:AnyThread
    val trackingId: String

    @AnyThread
    fun reset()

    companion object {
        private const val TRACKING_ID_KEY = "tracking_id"

        fun create(preferences: SharedPreferences): TrackingIdStore {
            // The also block binds only to newTrackingId(), so the preferences are written only
            // when no value was stored.
            val initialTrackingId = preferences.getString(TRACKING_ID_KEY, null) ?: newTrackingId()
                .also { preferences.edit().putString(TRACKING_ID_KEY, it).apply() }

            return object : TrackingIdStore {
                override var trackingId: String = initialTrackingId
                    set(value) {
                        // Locks on the store object. A value equal to the current one is skipped
                        // and causes no preferences write.
                        synchronized(this) {
                            if (field != value) {
                                field = value

                                preferences
                                    .edit()
                                    .putString(TRACKING_ID_KEY, value)
                                    .apply()
                            }
                        }
                    }

                override fun reset() {
                    trackingId = newTrackingId()
                }
            }
        }

        fun newTrackingId(): String {
            return UUID.randomUUID().toString()
        }
    }
}
