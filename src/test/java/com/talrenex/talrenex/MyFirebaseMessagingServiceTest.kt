/*
 * Checks that FCM messages become notifications whose tap opens MainActivity carrying the
 * message's route. Three messages are delivered: one with a notification part, one with only data,
 * and one that is empty. Each notification is tapped, and the resulting title, text and route
 * triples are compared regardless of order.
 */
package com.talrenex.talrenex

import android.app.NotificationManager
import android.os.Bundle

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talrenex.talrenex.start.AppHost

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private val host by lazy { AppHost(out = {}) }

    /**
     * Builds the bundle that RemoteMessage reads: the notification bundle only when one is given,
     * and the data bundle always, even when it is empty.
     */
    private fun push(notification: Bundle?, vararg data: Pair<String, String>) {
        val message = Bundle().apply {
            putString("from", "teste")
            notification?.let { putBundle("notification", it) }
            putBundle("data", Bundle().apply { data.forEach { putString(it.first, it.second) } })
        }
        FirebaseMessagingService.deliver(host.context, RemoteMessage(message))
        host.settle()
        Thread.sleep(2) // each message gets its own millisecond id
    }

    @Test
    fun pushMessagesBecomeNotificationsThatOpenTheirRoute() {
        // Both a notification title and a data titulo are present, and the notification's title
        // must win.
        push(Bundle().apply { putString("title", "Olá"); putString("body", "Corpo") }, "titulo" to "ignorado", "rota" to "/perfil")
        push(null, "titulo" to "Aviso", "mensagem" to "Só dados", "rota" to "/avisos")
        // With neither a notification nor data, the expected result is the title "Talrenex" with
        // empty text and an empty route.
        push(null)

        val notifications = shadowOf(host.context.getSystemService(NotificationManager::class.java)).allNotifications
        // Each notification is tapped in turn, as a person would, while the others are still shown.
        val shown = notifications.map { notification ->
            notification.contentIntent.send()
            host.settle()
            val tap = host.screens.last()
            // Every tap, whichever message it came from, must open MainActivity.
            assertEquals(MainActivity::class.java.name, tap.component?.className)
            listOf(notification.extras.getString("android.title"), notification.extras.getString("android.text"), tap.getStringExtra("rota"))
        }.toSet()

        assertEquals(
            setOf(listOf("Olá", "Corpo", "/perfil"), listOf("Aviso", "Só dados", "/avisos"), listOf("Talrenex", "", "")),
            shown
        )
    }
}
