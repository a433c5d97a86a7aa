// Part of the start's host (see AppHost): keeps every notification as it is posted, so that one
// replaced at once by the next under the same id is still shown.
package com.talrenex.talrenex.start

import android.app.Notification
import android.app.NotificationManager

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

import java.util.concurrent.ConcurrentLinkedQueue

@Implements(NotificationManager::class)
class NotificationRecorder : ShadowNotificationManager() {

    companion object {
        val posted = ConcurrentLinkedQueue<Pair<Int, Notification>>()
    }

    @Implementation
    override fun notify(tag: String?, id: Int, notification: Notification) {
        super.notify(tag, id, notification)
        posted.add(id to notification)
    }
}
