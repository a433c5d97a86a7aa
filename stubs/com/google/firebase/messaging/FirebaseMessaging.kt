// Stand-in for Firebase Cloud Messaging's client (the served one needs Google Play services and
// Google's servers, neither of which is here). The token is this install's registration token:
// made once, kept in the app's files and given back from then on.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.util.Base64

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.io.File
import java.security.SecureRandom

class FirebaseMessaging private constructor() {

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }

    val token: Task<String>
        get() = try {
            Tasks.forResult(readOrMakeToken())
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    @Synchronized
    private fun readOrMakeToken(): String {
        val context = ActivityThread.currentApplication()
            ?: throw IllegalStateException("FirebaseApp não inicializado")
        val file = File(context.filesDir, "fcm_registration_token")
        if (file.exists()) return file.readText()
        val bytes = ByteArray(96).also { SecureRandom().nextBytes(it) }
        val token = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        file.writeText(token)
        return token
    }
}
