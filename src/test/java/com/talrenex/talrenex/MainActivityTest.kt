/*
 * Robolectric tests that drive MainActivity through AppHost the way Dart would. They cover the
 * notification permission prompt and its log, the device_info and device_settings channels, the
 * delayed FCM token save, and the embedded Shizuku status map. Each test launches the activity and
 * then checks channel replies, started screens, log lines or shared preferences.
 */
package com.talrenex.talrenex

import android.Manifest
import android.content.Context
import android.provider.Settings

import com.google.firebase.messaging.FirebaseMessaging
import com.talrenex.talrenex.start.AppHost

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The host is created on first use inside each test, and out = {} throws away its printed
     * trace.
     */
    private val host by lazy { AppHost(out = {}) }

    @Test
    fun startAsksForNotificationPermissionAndLogsTheAnswer() {
        host.launch()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, host.permissionAsked())

        // Refusing the permission is expected to produce exactly this line under the FCM log tag.
        host.answerPermission(allow = false)

        assertTrue(ShadowLog.getLogsForTag("FCM").any { it.msg == "Usuário NEGOU permissão de notificação" })
    }

    @Test
    fun deviceInfoGivesStringsAndUnknownMethodsAreNotImplemented() {
        host.launch()

        val info = host.call("talrenex/device_info", "getDeviceInfo").value as Map<*, *>
        // The device info map must have exactly these keys, no more and no fewer.
        assertEquals(setOf("model", "manufacturer", "brand", "device", "product", "hardware", "androidVersion", "sdkInt"), info.keys)
        // sdkInt comes back as a string, not a number.
        assertEquals("35", info["sdkInt"])
        // An unknown method on a known channel is expected to reply notImplemented rather than
        // raise an error.
        assertEquals("notImplemented", host.call("talrenex/device_info", "getBatteryInfo").kind)
    }

    @Test
    fun settingsFallbackListsOpenTheFirstScreenThePhoneHas() {
        host.launch()

        assertEquals(true, host.call("talrenex/device_settings", "openAboutPhoneSettings").value)
        // ACTION_DEVICE_INFO_SETTINGS is in the host's PHONE_SCREENS, so it is the screen that
        // opens. Security resolves to the plain action string, which is also registered there.
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, host.screens.last().action)
        assertEquals(true, host.call("talrenex/device_settings", "openSecuritySettings").value)
        assertEquals("android.settings.SECURITY_SETTINGS", host.screens.last().action)
    }

    @Test
    fun settingsReplySettingsErrorWhenThePhoneHasNoScreen() {
        // With no screens registered and checkActivities(true) set, every startActivity throws, so
        // each settings opener has to reply with SETTINGS_ERROR.
        val bare = AppHost(phoneScreens = emptyList(), out = {})
        bare.launch()

        assertEquals("SETTINGS_ERROR", bare.call("talrenex/device_settings", "openAccountsSettings").code)
        assertEquals("SETTINGS_ERROR", bare.call("talrenex/device_settings", "openWifiSettings").code)
    }

    @Test
    fun fcmTokenIsSavedFiveSecondsAfterResume() {
        host.launch()
        val prefs = host.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        // At 4000 ms after launch the token is still missing, and after a further 1500 ms, 5500 in
        // all, it has been saved. That places the save between the two checks.
        host.pass(4000)
        assertNull(prefs.getString("flutter.fcm_token", null))
        host.pass(1500)

        // The saved value must equal the token that FirebaseMessaging itself reports.
        assertEquals(FirebaseMessaging.getInstance().token.result, prefs.getString("flutter.fcm_token", null))
    }

    @Test
    fun embeddedStatusReportsItsFiveKeys() {
        host.launch()

        val status = host.call("com.talrenex.app/shizuku", "getEmbeddedShizukuStatus").value as Map<*, *>

        // The status map has exactly these five keys. Before any pairing, the server is reported
        // as not running.
        assertEquals(setOf("wifiDebuggingSupported", "isPaired", "isAdbConnected", "isServerRunning", "lastError"), status.keys)
        assertEquals(true, status["wifiDebuggingSupported"])
        assertEquals(false, status["isServerRunning"])
        assertEquals(true, host.call("com.talrenex.app/shizuku", "isWifiDebuggingSupported").value)
    }
}
