/*
 * Tests the shizuku method channel and its events channel against ShizukuServer, which is started
 * in this process. They cover status updates on grant, refusal and binder death, the permission
 * calls, and command execution with output, exit code and progress events. Each test goes through
 * startShizuku. The @After step stops the server and resets allowPermission to true, because that
 * static flag outlives the test.
 */
package com.talrenex.talrenex

import com.talrenex.talrenex.start.AppHost

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import standin.ShizukuServer

@RunWith(RobolectricTestRunner::class)
class ShizukuChannelTest {

    /**
     * Built eagerly with out = {}, so nothing is printed.
     */
    private val host = AppHost(out = {})
    private val channel = "com.talrenex.app/shizuku"
    private val events = "com.talrenex.app/shizuku_events"

    /**
     * The events channel is listened to before the server starts, so the first statusUpdate is
     * caught. The 500 ms gives the binder time to arrive and the event time to be sent.
     */
    private fun startShizuku(allow: Boolean) {
        host.launch()
        host.listen(events)
        ShizukuServer.allowPermission = allow
        ShizukuServer.start(host.context)
        host.pass(500)
    }

    /**
     * Collects the "available" value of every statusUpdate event in arrival order, ignoring all
     * other events.
     */
    private fun statusEvents() = host.eventMaps
        .filter { it["type"] == "statusUpdate" }.map { it["available"] }

    @After
    fun stopShizuku() {
        ShizukuServer.stop()
        ShizukuServer.allowPermission = true
        // The 200 ms lets the binder-death handling finish before the next test builds its host.
        host.pass(200)
    }

    @Test
    fun grantAndBinderDeathAreSentAsStatusUpdates() {
        startShizuku(allow = true)
        assertEquals(listOf(true), statusEvents())
        assertTrue(ShizukuBridge.shizukuAvailable)

        ShizukuServer.stop()
        host.pass(200)

        // Binder death appends false after the earlier true, and the bridge's flag and the channel
        // answer both follow it.
        assertEquals(listOf(true, false), statusEvents())
        assertFalse(ShizukuBridge.shizukuAvailable)
        assertEquals(false, host.call(channel, "isShizukuAvailable").value)
    }

    @Test
    fun permissionCallsFollowThePersonsAnswer() {
        startShizuku(allow = true)
        assertEquals(true, host.call(channel, "isShizukuAvailable").value)
        assertEquals(true, host.call(channel, "checkPermission").value)
        assertEquals(true, host.call(channel, "requestPermission").value)
    }

    @Test
    fun refusedPermissionMakesCommandsUnavailable() {
        startShizuku(allow = false)

        // A refused permission still sends one statusUpdate, with available false.
        assertEquals(listOf(false), statusEvents())
        assertEquals(false, host.call(channel, "checkPermission").value)
        // With the permission refused, a command is expected to fail with SHIZUKU_UNAVAILABLE
        // instead of running.
        assertEquals("SHIZUKU_UNAVAILABLE", host.call(channel, "executeCommand", mapOf("command" to "echo oi")).code)
    }

    @Test
    fun commandsRunThroughShizukuWithOutputExitCodeAndProgress() {
        startShizuku(allow = true)

        // The second command writes to stderr and exits with 3. The call still succeeds, and the
        // failure shows only in that command's exitCode.
        val results = host.call(channel, "executeCommands", mapOf("commands" to listOf("echo olá", "echo falhou >&2; exit 3"))).value as List<*>

        assertEquals(
            listOf(
                mapOf("command" to "echo olá", "stdout" to "olá\n", "stderr" to "", "exitCode" to 0),
                mapOf("command" to "echo falhou >&2; exit 3", "stdout" to "", "stderr" to "falhou\n", "exitCode" to 3)
            ),
            results
        )
        // Each finished command sends one progress event, with completed counting 1, 2 and so on,
        // carrying the same result map that ends up in the final list.
        val progress = host.eventMaps.filter { it.containsKey("completed") }
        assertEquals(listOf(1, 2), progress.map { it["completed"] })
        assertEquals(results, progress.map { it["result"] })
    }

    @Test
    fun singleCommandRunsAPipeAndNeedsACommand() {
        startShizuku(allow = true)

        // The pipe only works if the command string goes to a shell, and sort turns b,a into
        // "a\nb\n". A call without "command" is expected to give INVALID_ARGUMENT.
        val result = host.call(channel, "executeCommand", mapOf("command" to "printf 'b\\na\\n' | sort")).value as List<*>
        assertEquals("a\nb\n", (result.single() as Map<*, *>)["stdout"])
        assertEquals("INVALID_ARGUMENT", host.call(channel, "executeCommand", emptyMap<String, Any>()).code)
    }
}
