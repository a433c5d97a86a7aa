// Stand-in for Firebase Cloud Messaging's service (see FirebaseMessaging.kt). A message reaches
// the manifest's service as an intent with action MESSAGING_EVENT; deliver() sends one there, as
// the push would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"

        fun deliver(context: Context, message: RemoteMessage) {
            context.startService(
                Intent(ACTION_MESSAGING_EVENT).setPackage(context.packageName).putExtras(message.bundle)
            )
        }
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_MESSAGING_EVENT) {
            onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
