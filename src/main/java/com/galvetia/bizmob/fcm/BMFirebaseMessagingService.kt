/*
 * Braze pushes are handed back to Braze. Every other message becomes an intent to PUSH_ACTIVITY
 * that carries all data entries as extras. It is wrapped in an immutable PendingIntent and posted
 * as an auto-cancelling notification. A new FCM token is saved in shared preferences.
 */
package com.galvetia.bizmob.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.log.AppLog
import com.braze.push.BrazeFirebaseMessagingService
import com.galvetia.bizmob.core.application.BMCInit
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM messages. Braze's own pushes go to Braze; any other message is shown as a
 * notification on the channel that the Application creates, and opening it starts PUSH_ACTIVITY
 * with the message's data as extras.
 */
class BMFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Read back by the device-info plugin as push_key.
        getSharedPreferences("pushPref", Context.MODE_PRIVATE).edit().putString("registration_id", token).apply()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // handleBrazeRemoteMessage returns true when it took the message, and then nothing more is
        // done.
        if (BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage)) return
        val data = remoteMessage.data
        AppLog.debug("BMFirebaseMessagingService", "push received: $data")
        val intent = Intent(this, BMCInit.PUSH_ACTIVITY)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        // The time, cut to its low 32 bits, is both the notification id and the request code, so
        // each message gets its own notification and FLAG_UPDATE_CURRENT does not rewrite an
        // earlier one's extras.
        val id = System.currentTimeMillis().toInt()
        val pending = PendingIntent.getActivity(this, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.sym_def_app_icon)
            .setContentTitle(remoteMessage.notification?.title ?: data["title"])
            .setContentText(remoteMessage.notification?.body ?: data["body"])
            .setColor(color)
            .setVibrate(VIBRATION_PATTERN)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        try {
            NotificationManagerCompat.from(this).notify(id, notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted: nothing is shown.
            AppLog.error("BMFirebaseMessagingService", "notification not allowed: $e")
        }
    }

    companion object {
        /**
         * It must match the channel that the Application creates; on Android 8 and later a
         * notification on an unknown channel is not shown.
         */
        const val CHANNEL_ID = "push_default"
        const val CHANNEL_NAME = "Notifications"
        const val CHANNEL_DESCRIPTION = "Messages and offers"
        val color = Color.RED
        val VIBRATION_PATTERN = longArrayOf(0, 300, 200, 300)
    }
}
