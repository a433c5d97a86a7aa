// Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessaging.kt). A message is
// carried in a Bundle: "from", a "notification" Bundle (title, body) and a "data" Bundle of strings.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(val bundle: Bundle) {

    class Notification(val title: String?, val body: String?)

    val from: String?
        get() = bundle.getString("from")

    val data: Map<String, String>
        get() {
            val data = bundle.getBundle("data") ?: return emptyMap()
            return data.keySet().mapNotNull { key -> data.getString(key)?.let { key to it } }.toMap()
        }

    val notification: Notification?
        get() = bundle.getBundle("notification")?.let { Notification(it.getString("title"), it.getString("body")) }
}
