/*
 * Turns incoming Firebase Cloud Messaging pushes into high-priority system notifications that open
 * MainActivity and carry the message's rota value as an extra. The title and body come from the
 * notification payload or from data keys. Each notification gets an id derived from the clock, and
 * that id is also its PendingIntent request code.
 */
package com.talrenex.talrenex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Runs for data messages, and for notification messages while the app is in the foreground;
     * background notification messages are shown by the FCM SDK without calling this.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("FCM_MESSAGE", "De: ${remoteMessage.from}")

        // Notification payload fields take precedence over the data keys. The title falls back to
        // "Talrenex" and the body to an empty string.
        val titulo = remoteMessage.notification?.title ?: remoteMessage.data["titulo"] ?: "Talrenex"
        val mensagem = remoteMessage.notification?.body ?: remoteMessage.data["mensagem"] ?: ""
        // rota has no notification-payload equivalent; it defaults to an empty string, which is
        // still put on the intent.
        val rota = remoteMessage.data["rota"] ?: ""

        Log.d("FCM_MESSAGE", "Título: $titulo, Mensagem: $mensagem, Rota: $rota")

        exibirNotificacao(titulo, mensagem, rota)
    }

    /**
     * Only logs; the token copy in preferences is written by MainActivity's delayed fetch.
     */
    override fun onNewToken(token: String) {
        Log.d("FCM_TOKEN_NEW", "Token atualizado: ${token.take(30)}...")
    }

    private fun exibirNotificacao(titulo: String, mensagem: String, rota: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android 8. Creating a channel that already exists keeps its
        // current importance, so repeating this for each message leaves the user's channel
        // settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "talrenex_channel",
                "Talrenex Notificações",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificações do app Talrenex"
            }
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context, and CLEAR_TOP
            // removes any activities above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("rota", rota)
        }

        // toInt keeps the low 32 bits of the millisecond clock, so ids can be negative; for
        // example, 4,294,967,297 ms becomes 1. Two messages in the same millisecond share an id,
        // and the later one replaces the earlier.
        val notificationId = System.currentTimeMillis().toInt()

        // The id is also the request code, so each notification keeps its own PendingIntent and
        // its own "rota" instead of reusing the extras of an earlier one.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        // The channel id must match the channel created above, or Android 8 and later will not
        // post the notification.
        val notification = NotificationCompat.Builder(this, "talrenex_channel")
            .setContentTitle(titulo)
            .setContentText(mensagem)
            .setSmallIcon(android.R.drawable.ic_notification_overlay)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        notificationManager.notify(notificationId, notification)
    }
}
