/*
 * Maps each notification category to a fixed channel id and, on Android 8.0 and later, registers a
 * matching channel whose visible name comes from string resources. Callers should create a channel
 * before posting notifications with its getChannelId() value; on older versions
 * createNotificationChannel does nothing.
 */
package app.auth

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import app.resources.StringIds

enum class ChannelType {
    ASSETS,
    AUDIO_BOOKS,
    SOCIAL,
    END_BOOK;

    fun getChannelId(): String {
        return when (this) {
            ASSETS -> "AssetsChannel"
            AUDIO_BOOKS -> "AudioBooks"
            SOCIAL -> "Default"
            END_BOOK -> "EndBook"
        }
    }

    @SuppressLint("StringFormatInvalid")
    fun createNotificationChannel(context: Context) {
        // Notification channels only exist from API 26 (O), so below that no channel is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getChannelId(),
                when (this) {
                    ASSETS -> context.getString(StringIds.assetsChannelName)
                    SOCIAL -> context.getString(StringIds.socialChannelName)
                    AUDIO_BOOKS -> context.getString(StringIds.audioBooksChannelName)
                    END_BOOK -> context.getString(StringIds.endBookChannelName)
                },
                if (this == ASSETS) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT
            )
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.createNotificationChannel(channel)
        }

    }
}
