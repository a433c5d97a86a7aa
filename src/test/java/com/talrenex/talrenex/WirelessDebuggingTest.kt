/*
 * Tests Wi-Fi debugging pairing, ADB connection, embedded Shizuku start and stop, and the pairing
 * monitor through the shizuku channel, against WirelessDebugging, which advertises a pairing
 * service with a code. Before each test, the TalrenexAdbManager singleton is reset, the app is
 * launched, debugging is enabled and the pairing screen is opened. After each test, the server and
 * any running monitor are stopped. The monitor tests follow notification 9002, its typed-code
 * field, events on the events channel, and the posted titles.
 */
package com.talrenex.talrenex

import com.talrenex.talrenex.adb.TalrenexAdbManager
import com.talrenex.talrenex.service.PairingNotificationService
import com.talrenex.talrenex.start.AppHost

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import standin.ShizukuServer
import standin.WirelessDebugging

@RunWith(RobolectricTestRunner::class)
class WirelessDebuggingTest {

    private val host = AppHost(out = {})
    private val channel = "com.talrenex.app/shizuku"
    /**
     * phone is a getter, so it reads the current host and pairingPort on every use, including
     * after the port changes.
     */
    private val phone get() = mapOf("host" to WirelessDebugging.host, "port" to WirelessDebugging.pairingPort)

    @Before
    fun openPairingScreen() {
        // Each test is a new install: the manager made for an earlier test's app is dropped.
        TalrenexAdbManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        host.launch()
        WirelessDebugging.enable(host.context)
        WirelessDebugging.openPairingScreen()
    }

    @After
    fun stopShizukuAndMonitor() {
        ShizukuServer.stop()
        // The monitor is stopped only when PairingNotificationService reports it is running, so
        // its notifications do not leak into the next test.
        if (PairingNotificationService.isMonitoring) call("stopPairingMonitor")
        host.pass(200)
    }

    /**
     * Returns only the reply's value. An error reply gives a null value, so tests that check error
     * codes use host.call directly.
     */
    private fun call(method: String, arguments: Map<String, Any>? = null) = host.call(channel, method, arguments).value
    /**
     * Adds the code to phone's host and port. The default is the right code.
     */
    private fun pair(code: String = WirelessDebugging.code) = call("pairWithWifiDebugging", phone + ("code" to code)) as Map<*, *>

    @Test
    fun discoveryFindsThePhonesPairingService() {
        assertEquals(mapOf("success" to true) + phone, call("discoverPairingService"))
    }

    @Test
    fun pairingRefusesAWrongCodeThenAcceptsTheRightOne() {
        // A wrong six-digit code must fail with an error message and leave isAdbPaired false.
        val refused = pair("000000")
        assertEquals(false, refused["success"])
        assertNotNull(refused["error"])
        assertEquals(false, call("isAdbPaired"))

        assertEquals(mapOf("success" to true, "error" to null), pair())
        assertEquals(true, call("isAdbPaired"))
        // Leaving out the code is rejected with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", host.call(channel, "pairWithWifiDebugging", phone).code)
    }

    @Test
    fun connectingNeedsAPairedKey() {
        // Before any pairing, connecting is expected to fail.
        assertEquals(false, (call("connectAdb") as Map<*, *>)["success"])

        pair()
        assertEquals(mapOf("success" to true, "error" to null), call("connectAdb"))
        assertEquals(true, call("isAdbConnected"))
        val status = call("getEmbeddedShizukuStatus") as Map<*, *>
        assertEquals(listOf(true, true), listOf(status["isPaired"], status["isAdbConnected"]))
    }

    @Test
    fun embeddedShizukuNeedsPairingThenStartsRunsCommandsAndStops() {
        // With no host, port or code and nothing paired yet, the reply asks for pairing.
        assertEquals(true, (call("startEmbeddedShizuku") as Map<*, *>)["needsPairing"])

        val started = call("startEmbeddedShizuku", phone + ("code" to WirelessDebugging.code)) as Map<*, *>
        assertEquals(true, started["success"])
        assertEquals(true, call("isEmbeddedShizukuRunning"))
        // The 500 ms lets the app's Shizuku client receive the binder before a command is sent
        // through it.
        host.pass(500)
        val output = (call("executeCommand", mapOf("command" to "echo embutido")) as List<*>).single() as Map<*, *>
        assertEquals("embutido\n", output["stdout"])

        // Stopping must succeed, and afterwards the server is reported as not running.
        assertEquals(true, (call("stopEmbeddedShizuku") as Map<*, *>)["success"])
        assertEquals(false, call("isEmbeddedShizukuRunning"))
    }

    @Test
    fun clearingForgetsThePairingAndTheConnection() {
        pair()
        call("connectAdb")

        // Clearing deletes the key pair and the paired flag, so the connect afterwards uses a new
        // key the phone never saw and is expected to fail.
        assertEquals(true, call("clearAdbPairing"))

        assertEquals(listOf(false, false), listOf(call("isAdbPaired"), call("isAdbConnected")))
        assertEquals(false, (call("connectAdb") as Map<*, *>)["success"])
    }

    /**
     * Listening starts before the monitor so the pairingDiscovered event is caught. The 1000 ms
     * gives the monitor time to find the pairing service.
     */
    private fun startMonitor() {
        host.listen("com.talrenex.app/shizuku_events")
        assertEquals(mapOf("success" to true), call("startPairingMonitor"))
        host.pass(1000)
    }

    private fun pairingEvents(type: String) = host.eventMaps.filter { it["type"] == type }

    @Test
    fun monitorFindsThePairingServiceAndPromptsForTheCode() {
        // Before the monitor has found anything, pairing with the discovered service fails with
        // NO_SERVICE.
        assertEquals("NO_SERVICE", host.call(channel, "pairWithDiscoveredService", mapOf("code" to WirelessDebugging.code)).code)
        startMonitor()

        assertEquals(true, call("isPairingMonitorActive"))
        assertEquals(listOf(mapOf("type" to "pairingDiscovered") + phone), pairingEvents("pairingDiscovered"))
        assertEquals(mapOf("found" to true) + phone, call("getDiscoveredPairingInfo"))
        val prompt = host.notification(9002)!!
        assertEquals("Serviço de pareamento encontrado", prompt.extras.getString("android.title"))
        // The prompt has one action holding one typed-input field, keyed key_pairing_code.
        assertEquals("key_pairing_code", prompt.actions.single().remoteInputs.single().resultKey)
    }

    @Test
    fun monitorPairsFromDartAndStops() {
        startMonitor()

        // A five-digit code is rejected with INVALID_ARGUMENT, and the monitor stays active for
        // the right code that follows.
        assertEquals("INVALID_ARGUMENT", host.call(channel, "pairWithDiscoveredService", mapOf("code" to "12345")).code)
        assertEquals(mapOf("success" to true, "error" to null), call("pairWithDiscoveredService", mapOf("code" to WirelessDebugging.code)))
        // A successful pairing ends the monitor.
        assertEquals(false, call("isPairingMonitorActive"))
    }

    @Test
    fun stoppingTheMonitorEndsItAndItsNotifications() {
        startMonitor()

        assertEquals(mapOf("success" to true), call("stopPairingMonitor"))

        assertEquals(false, call("isPairingMonitorActive"))
        assertEquals(null, host.notification(9002))
        // Once the monitor stops, the discovered pairing info is forgotten too.
        assertEquals(mapOf("found" to false), call("getDiscoveredPairingInfo"))
    }

    @Test
    fun monitorWaitingForTheCodeFollowsTheReopenedPairingScreensNewPort() {
        startMonitor()

        // Reopening the pairing screen moves the service to the next port. After 6000 ms, the
        // discovered info must show the new port, which phone now reads.
        WirelessDebugging.openPairingScreen(WirelessDebugging.pairingPort + 1)
        host.pass(6000)
        assertEquals(mapOf("found" to true) + phone, call("getDiscoveredPairingInfo"))

        host.reply(9002, WirelessDebugging.code)
        // The 3500 ms gives pairing with the code typed into the notification, and the work that
        // follows, time to finish.
        host.pass(3500)
        assertEquals(listOf(true), pairingEvents("pairingResult").map { it["success"] })
    }

    @Test
    fun codeTypedIntoTheNotificationPairsAndConnects() {
        startMonitor()

        // A five-digit code typed into the notification posts "✗ Erro" and then the prompt again.
        host.reply(9002, "12345")
        assertEquals(listOf("✗ Erro", "Serviço de pareamento encontrado"), host.postedTitles.takeLast(2))

        // A wrong six-digit code posts the pairing error and sends one false pairingResult. After
        // 1500 ms more, the prompt is shown again.
        host.reply(9002, "111111")
        host.pass(1000)
        assertEquals("✗ Erro no pareamento", host.postedTitles.last())
        assertEquals(false, pairingEvents("pairingResult").single()["success"])
        host.pass(1500)
        assertEquals("Serviço de pareamento encontrado", host.postedTitles.last())

        host.reply(9002, WirelessDebugging.code)
        host.pass(3500)
        // containsAll checks that each stage title was posted, not the order they came in.
        assertTrue(host.postedTitles.containsAll(listOf("Pareando...", "Conectando ao ADB...", "✓ Shizuku ativado!")))
        assertEquals(listOf(false, true), pairingEvents("pairingResult").map { it["success"] })
        assertEquals(false, call("isPairingMonitorActive"))
        assertEquals(listOf(true, true), listOf(call("isAdbPaired"), call("isAdbConnected")))
    }
}
