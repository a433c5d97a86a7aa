package com.talrenex.talrenex

import com.talrenex.talrenex.adb.TalrenexAdbManager
import com.talrenex.talrenex.start.AppHost

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
    fun stopShizuku() {
        ShizukuServer.stop()
        host.pass(200)
    }

    private fun call(method: String, arguments: Map<String, Any>? = null) = host.call(channel, method, arguments).value
    private fun pair(code: String = WirelessDebugging.code) = call("pairWithWifiDebugging", phone + ("code" to code)) as Map<*, *>

    @Test
    fun discoveryFindsThePhonesPairingService() {
        assertEquals(mapOf("success" to true) + phone, call("discoverPairingService"))
    }

    @Test
    fun pairingRefusesAWrongCodeThenAcceptsTheRightOne() {
        val refused = pair("000000")
        assertEquals(false, refused["success"])
        assertNotNull(refused["error"])
        assertEquals(false, call("isAdbPaired"))

        assertEquals(mapOf("success" to true, "error" to null), pair())
        assertEquals(true, call("isAdbPaired"))
        assertEquals("INVALID_ARGUMENT", host.call(channel, "pairWithWifiDebugging", phone).code)
    }

    @Test
    fun connectingNeedsAPairedKey() {
        assertEquals(false, (call("connectAdb") as Map<*, *>)["success"])

        pair()
        assertEquals(mapOf("success" to true, "error" to null), call("connectAdb"))
        assertEquals(true, call("isAdbConnected"))
        val status = call("getEmbeddedShizukuStatus") as Map<*, *>
        assertEquals(listOf(true, true), listOf(status["isPaired"], status["isAdbConnected"]))
    }

    @Test
    fun embeddedShizukuNeedsPairingThenStartsRunsCommandsAndStops() {
        assertEquals(true, (call("startEmbeddedShizuku") as Map<*, *>)["needsPairing"])

        val started = call("startEmbeddedShizuku", phone + ("code" to WirelessDebugging.code)) as Map<*, *>
        assertEquals(true, started["success"])
        assertEquals(true, call("isEmbeddedShizukuRunning"))
        host.pass(500)
        val output = (call("executeCommand", mapOf("command" to "echo embutido")) as List<*>).single() as Map<*, *>
        assertEquals("embutido\n", output["stdout"])

        assertEquals(true, (call("stopEmbeddedShizuku") as Map<*, *>)["success"])
        assertEquals(false, call("isEmbeddedShizukuRunning"))
    }

    @Test
    fun clearingForgetsThePairingAndTheConnection() {
        pair()
        call("connectAdb")

        assertEquals(true, call("clearAdbPairing"))

        assertEquals(listOf(false, false), listOf(call("isAdbPaired"), call("isAdbConnected")))
        assertEquals(false, (call("connectAdb") as Map<*, *>)["success"])
    }
}
