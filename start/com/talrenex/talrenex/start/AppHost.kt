// The host part of the start (see README): it plays Android's part around the app on Robolectric.
// It launches MainActivity, is the Dart side (channel calls and event listeners, through the
// Flutter stand-in's messenger), starts, hands intents to and stops the services that the app asks
// for, and prints the app's log, each reply and event, notification and screen started.
package com.talrenex.talrenex.start

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings

import androidx.core.app.RemoteInput

import com.talrenex.talrenex.MainActivity

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

import java.time.Duration

/**
 * phoneScreens lists the settings actions that resolve to an activity. out receives every trace
 * line, println by default or {} to stay silent.
 */
class AppHost(phoneScreens: List<String> = PHONE_SCREENS, private val out: (String) -> Unit = ::println) {

    /** A reply to one channel call: what the handler answered. */
    data class Reply(val kind: String, val value: Any?, val code: String? = null, val message: String? = null)

    companion object {
        /**
         * The size of one simulated time step. pass and the waiting in call move forward in 20 ms
         * steps, so call's timeout is counted in whole steps.
         */
        private const val STEP_MS = 20L
        /**
         * The host whose activity is live. launch finishes it before starting another.
         */
        private var running: AppHost? = null

        /** The settings screens that this phone has; anything else is missing (startActivity throws). */
        val PHONE_SCREENS = listOf(
            Settings.ACTION_WIFI_SETTINGS,
            Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
            "android.settings.SECURITY_SETTINGS",
            Settings.ACTION_SETTINGS,
            Settings.ACTION_DEVICE_INFO_SETTINGS,
            Settings.ACTION_SYNC_SETTINGS
        )

        /**
         * Renders values for the trace: strings are quoted with newlines escaped, and maps,
         * iterables and arrays are rendered recursively. For example, mapOf("a" to listOf("x\ny"))
         * prints as {a: ["x\ny"]}, with the backslash-n written out literally.
         */
        fun show(value: Any?): String = when (value) {
            null -> "null"
            is String -> "\"" + value.replace("\n", "\\n") + "\""
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value)}" }
            is Iterable<*> -> value.joinToString(", ", "[", "]") { show(it) }
            is Array<*> -> show(value.toList())
            else -> value.toString()
        }
    }

    val context: Context = RuntimeEnvironment.getApplication()
    private val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
    private lateinit var activityController: ActivityController<MainActivity>
    val activity: MainActivity get() = activityController.get()
    /**
     * Every event received, paired with its channel. An error event is stored as its error code
     * string.
     */
    val events = mutableListOf<Pair<String, Any?>>()
    /** The events that are maps, in order, whatever their channel. */
    val eventMaps get() = events.map { it.second }.filterIsInstance<Map<*, *>>()
    /**
     * Service controllers keyed by class name, so a repeated start reuses the one created instance
     * and only delivers another startCommand.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * One counter across all services, supplying increasing start ids to startCommand.
     */
    private var startId = 0
    /**
     * The last permission request answered, compared by identity so the same request is not
     * answered twice.
     */
    private var answeredRequest: Any? = null
    /**
     * Maps each notification id to the description last printed, so only changes are printed and
     * removals can be found.
     */
    private val shownNotifications = mutableMapOf<Int, String>()
    val screens = mutableListOf<Intent>()
    /** The titles of the notifications posted, in order, replaced ones included. */
    val postedTitles = mutableListOf<String>()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!

    init {
        // NotificationRecorder.posted is a shared queue, and clearing it keeps an earlier host's
        // posts from being reported by this one.
        NotificationRecorder.posted.clear()
        ShadowLog.stream = System.out
        // checkActivities(true) makes startActivity throw when no registered activity resolves the
        // intent. That is how screens missing from phoneScreens fail.
        shadowApp.checkActivities(true)
        val packageManager = shadowOf(context.packageManager)
        fun addScreen(component: ComponentName, action: String) {
            packageManager.addActivityIfNotPresent(component)
            packageManager.addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        for (action in phoneScreens) {
            // The component is named after the action's last segment, so
            // android.settings.WIFI_SETTINGS becomes Settings$WIFI_SETTINGS. The default category
            // is added because implicit startActivity matching requires it.
            addScreen(ComponentName("com.android.settings", "com.android.settings.Settings\$" + action.substringAfterLast('.')), action)
        }
        // The system's permission dialog, which requestPermissions opens.
        val permissionDialog = ComponentName(
            context.packageManager.buildRequestPermissionsIntent(arrayOf("")).`package` ?: "com.android.permissioncontroller",
            "com.android.permissioncontroller.GrantPermissionsActivity"
        )
        // Registering the permission dialog lets requestPermissions start its activity without
        // throwing under checkActivities(true).
        addScreen(permissionDialog, PackageManager.ACTION_REQUEST_PERMISSIONS)
    }

    fun launch(): MainActivity {
        // One app runs at a time in this process: an earlier host's activity is finished first.
        running?.finish()
        running = this
        out("== MainActivity: iniciando")
        // setup drives the activity through create, start and resume. settle then runs whatever
        // those steps posted.
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return activity
    }

    /**
     * Needs launch to have run first: activityController is lateinit and the engine is forced
     * non-null.
     */
    private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Calls [method] on [channel] as Dart would and waits for its reply (at most [timeoutMs]). */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 60_000): Reply {
        out(">> $channel $method ${show(arguments)}")
        var reply: Reply? = null
        // The callback only stores the reply. The loop below drives the looper until the reply
        // appears.
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorDetails, errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply("notImplemented", null) }
        })
        var waited = 0L
        // Each wait step runs the looper and the services, so replies posted later or from other
        // threads get delivered. The default 60000 ms allows 3000 steps, and if no reply comes the
        // result is kind "timeout".
        while (reply == null && waited < timeoutMs) {
            pass(STEP_MS)
            waited += STEP_MS
        }
        // settle after the reply so events, notifications and screens caused by the call are
        // reported before returning.
        settle()
        val answer = reply ?: Reply("timeout", null)
        when (answer.kind) {
            "success" -> out("<< $method: ${show(answer.value)}")
            "error" -> out("<< $method: erro ${answer.code}: ${answer.message}")
            else -> out("<< $method: ${answer.kind}")
        }
        return answer
    }

    /** Listens to an event channel as Dart would; each event is printed and kept in [events]. */
    fun listen(channel: String) {
        // listen reports whether any handler answered on the channel. Every event or error is
        // appended to events.
        val listening = messenger.listen(channel, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(channel to event); out("<< evento $channel: ${show(event)}") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                events.add(channel to errorCode); out("<< evento $channel: erro $errorCode: $errorMessage")
            }
            override fun endOfStream() { out("<< evento $channel: fim") }
        })
        out(if (listening) "== ouvindo $channel" else "== nada responde em $channel")
    }

    /** A person's answer to the app's pending runtime permission request. */
    fun answerPermission(allow: Boolean) {
        val permission = shadowOf(activity).lastRequestedPermission
        // Nothing happens when no request was made or the last one was already answered.
        if (permission == null || permission === answeredRequest) {
            out("== nenhum pedido de permissão pendente")
            return
        }
        // The permission is granted before the result callback, so a check made inside the
        // callback agrees with the answer. Refusing leaves the permission as it was.
        if (allow) shadowApp.grantPermissions(*permission.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        out("== pessoa ${if (allow) "permite" else "nega"} ${permission.requestedPermissions.joinToString()}")
        // The results array has one entry per requested permission, all with the same value.
        activity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, IntArray(permission.requestedPermissions.size) { result })
        answeredRequest = permission
        settle()
    }

    /** Lets [ms] milliseconds pass, for the app's clock and for its threads. */
    fun pass(ms: Long) {
        // Each step sleeps for real time, so background threads run, and advances the main
        // looper's clock by the same amount. It then starts and stops services and reports. For
        // example, pass(50) runs steps of 20, 20 and 10.
        var left = ms
        while (left > 0) {
            val step = minOf(STEP_MS, left)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            runServices()
            report()
            left -= step
        }
    }

    /** Runs what is due now: the main looper, the services asked for, and what they post. */
    fun settle() {
        // Three rounds give work posted by newly started services, and services started by looper
        // work, each a turn before the report.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
        }
        report()
    }

    private fun runServices() {
        while (true) {
            // Drains the queue of started-service intents. An implicit intent is resolved through
            // the package manager, and one nothing handles is only printed.
            val intent = shadowApp.nextStartedService ?: break
            val component = intent.component
                ?: context.packageManager.resolveService(intent, 0)?.serviceInfo?.let { ComponentName(it.packageName, it.name) }
            if (component == null) {
                out("== nenhum serviço atende $intent")
                continue
            }
            // A service is created once per class. Later intents only deliver startCommand with
            // the next start id.
            val controller = services.getOrPut(component.className) {
                out("== serviço iniciado: ${component.shortClassName}")
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(component.className) as Class<out Service>
                Robolectric.buildService(type, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            // Idling after each start runs the work a service posts before the next intent is
            // handled.
            shadowOf(Looper.getMainLooper()).idle()
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            // A stop intent destroys the matching controller. An intent without a component, or
            // for a service that is not running, does nothing.
            intent.component?.className?.let { stopService(it) }
        }
        // Services that called stopSelf are destroyed too. The filter builds a new map first, so
        // removing entries does not disturb iteration.
        services.filter { shadowOf(it.value.get()).isStoppedBySelf }.keys.forEach { stopService(it) }
    }

    private fun stopService(className: String) {
        // Returns early for a class that is not running.
        val controller = services.remove(className) ?: return
        controller.destroy()
        out("== serviço parado: ${className.substringAfterLast('.')}")
    }

    /** Prints the screens started and the notifications posted, changed or removed since last time. */
    private fun report() {
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            // Every started activity is kept in screens in order, including failed settings
            // attempts that were still recorded.
            screens.add(intent)
            out("== tela aberta: ${intent.action ?: intent.component?.flattenToShortString()}")
        }
        while (true) {
            // Each entry is an id and the Notification posted under it, in posting order.
            val (id, notification) = NotificationRecorder.posted.poll() ?: break
            val text = describe(notification)
            // Every post is added to postedTitles, even when it repeats the previous text for the
            // same id.
            postedTitles.add(notification.extras.getCharSequence("android.title").toString())
            // Printed only when the description differs from what this id last showed.
            if (shownNotifications[id] != text) out("== notificação #$id: $text")
            shownNotifications[id] = text
        }
        // Ids that are no longer active in the notification manager are reported as removed and
        // forgotten.
        val active = shadowOf(notificationManager).activeNotifications.map { it.id }.toSet()
        (shownNotifications.keys - active).forEach {
            shownNotifications.remove(it)
            out("== notificação #$it removida")
        }
    }

    /**
     * Only active notifications are searched, so a cancelled id gives null.
     */
    fun notification(id: Int): Notification? =
        shadowOf(notificationManager).activeNotifications.firstOrNull { it.id == id }?.notification

    private fun describe(notification: Notification): String {
        val extras = notification.extras
        // The title and text come first, with missing text shown as an empty string.
        val parts = mutableListOf("\"${extras.getCharSequence("android.title")}\" / \"${extras.getCharSequence("android.text") ?: ""}\"")
        notification.contentIntent?.let { pending ->
            val intent = shadowOf(pending).savedIntent
            val extraText = intent.extras?.let { b -> b.keySet().joinToString { "$it=${b.get(it)}" } } ?: ""
            parts.add("toque abre ${intent.component?.shortClassName ?: intent.action} ($extraText)")
        }
        notification.actions?.forEach { action ->
            val fields = action.remoteInputs?.joinToString { "campo \"${it.label}\"" } ?: ""
            parts.add("ação \"${action.title}\" $fields".trim())
        }
        return parts.joinToString("; ")
    }

    /** A person types [text] into notification [id]'s field and sends it. */
    fun reply(id: Int, text: String) {
        // Uses the first action that has a typed-input field. Without one, nothing is sent.
        val action = notification(id)?.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() }
        if (action == null) {
            out("== notificação #$id não tem campo para digitar")
            return
        }
        out("== pessoa digita \"$text\" em \"${action.title}\"")
        val fillIn = Intent()
        // The androidx RemoteInputs are rebuilt with the same keys so addResultsToIntent writes
        // results the app can read. Every field receives the same text.
        val inputs = action.remoteInputs.map { RemoteInput.Builder(it.resultKey).setLabel(it.label).build() }.toTypedArray()
        RemoteInput.addResultsToIntent(inputs, fillIn, Bundle().apply { inputs.forEach { putCharSequence(it.resultKey, text) } })
        // Sending with the fill-in intent merges the typed results into the action's intent.
        action.actionIntent.send(context, 0, fillIn)
        settle()
    }

    /**
     * The last requested permissions joined with commas, or null when none were requested.
     */
    fun permissionAsked(): String? = shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString()

    fun finish() {
        // running is cleared only when it points at this host, so finishing an older host leaves a
        // newer one in place.
        if (running === this) running = null
        // The activity is taken down in lifecycle order, and every service it started is then
        // destroyed.
        activityController.pause().stop().destroy()
        services.keys.toList().forEach { stopService(it) }
    }
}
