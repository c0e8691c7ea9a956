package com.garvira.android.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.auth.AppComponent
import app.auth.AppConfig
import app.auth.ChannelType
import app.auth.PrivacyScope
import app.auth.ServiceType
import app.resources.ExtraResourceIds
import com.garvira.android.network.models.HTTPUser
import com.garvira.android.tabbar.TabbarMainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

/**
 * Push messages: each one is shown as a notification on the social channel; a tap opens the tab
 * bar with the message's data as extras, where its "url" is the link to open. A new device token
 * is sent to the API for the signed-in user.
 */
class GarviraMessagingService : FirebaseMessagingService(), AppComponent {

    override fun onNewToken(token: String) {
        val userId = store.state.auth.id ?: return
        try {
            apiService.updateUserDeviceToken(userId, HTTPUser.DeviceToken(token)).execute()
        } catch (t: Throwable) {
            eventReporter.logError("device token update failure", t)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: message.data["title"]
        val body = message.notification?.body ?: message.data["body"]
        if (title == null && body == null) {
            Timber.w("Push message without text: ${message.data}")
            return
        }
        val extras = Bundle().apply { message.data.forEach { (key, value) -> putString(key, value) } }
        val intent = Intent(this, TabbarMainActivity::class.java)
            .putExtras(extras)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val notificationId = (message.messageId ?: System.currentTimeMillis().toString()).hashCode()
        val contentIntent = PendingIntent.getActivity(
            this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        ChannelType.SOCIAL.createNotificationChannel(this)
        val notification = NotificationCompat.Builder(this, ChannelType.SOCIAL.getChannelId())
            .setSmallIcon(ExtraResourceIds.resourceId)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(this).notify(notificationId, notification)
    }

    companion object {
        /**
         * The link a launch asks for: the "url" extra (a push message's link, or the intent's data),
         * else the home screen.
         */
        fun deepLinkFromExtras(context: Context, extras: Bundle): Uri =
            extras.getString("url")?.let { Uri.parse(it) }
                ?: Uri.parse(if (AppConfig.publisherType == PrivacyScope.EDUCATION) "gloseed://home" else "garvira://home")
    }
}
