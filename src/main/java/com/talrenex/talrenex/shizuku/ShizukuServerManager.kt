/*
 * Starts the Shizuku server through the ADB shell and stops it again, returning a StartResult or a
 * Boolean and keeping the reason in lastError. Starting walks a fixed chain: return early if the
 * server already answers, pair if needed using the given host, port and code, connect, run the
 * app_process command, then poll the binder until it responds. Stopping asks the server to exit
 * and polls until the binder no longer answers. The server's state is read only through
 * Shizuku.pingBinder.
 */
package com.talrenex.talrenex.shizuku

import android.content.Context
import android.util.Log

import com.talrenex.talrenex.adb.TalrenexAdbManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import rikka.shizuku.Shizuku

/**
 * Inicia e para o servidor Shizuku embutido pelo shell ADB (Depuração Wi-Fi)
 */
class ShizukuServerManager(private val context: Context) {

    /**
     * needsPairing is true only when pairing is missing or has failed, telling the caller to
     * collect host, port and code and try again.
     */
    data class StartResult(
        val success: Boolean,
        val message: String,
        val needsPairing: Boolean = false
    )

    companion object {
        private const val TAG = "ShizukuServerManager"
        private const val SERVER_WAIT_MS = 5000L
        private const val POLL_MS = 100L
    }

    @Volatile
    private var lastError: String? = null

    fun getLastError(): String? = lastError

    /** The server runs in the app's own package, started by the ADB shell with app_process. */
    private fun startCommand(): String =
        "CLASSPATH=${context.applicationInfo.sourceDir} app_process /system/bin " +
            "--nice-name=shizuku_server moe.shizuku.server.ShizukuService >/dev/null 2>&1 &"

    /**
     * An exception from pingBinder is counted as the server not running.
     */
    suspend fun checkServerStatus(): Boolean = withContext(Dispatchers.IO) {
        try {
            Shizuku.pingBinder()
        } catch (e: Exception) {
            false
        }
    }

    suspend fun startEmbeddedShizuku(host: String?, port: Int?, code: String?): StartResult {
        if (checkServerStatus()) {
            return StartResult(true, "Shizuku já está rodando")
        }

        val adbManager = TalrenexAdbManager.getInstance(context)

        // host, port and code are read only when no pairing is recorded. Once paired, they are
        // ignored.
        if (!adbManager.isPaired()) {
            if (host == null || port == null || code == null) {
                return StartResult(false, "Pareamento necessário", needsPairing = true)
            }
            if (!adbManager.pairDevice(host, port, code)) {
                lastError = adbManager.lastError
                return StartResult(false, lastError ?: "Falha no pareamento", needsPairing = true)
            }
        }

        // Short-circuit evaluation: connectToAdb runs only when no connection is held. Its failure
        // reason is copied into this manager's lastError through fail.
        if (!adbManager.isAdbConnected() && !adbManager.connectToAdb()) {
            return fail(adbManager.lastError ?: "Falha na conexão ADB")
        }

        Log.d(TAG, "Iniciando servidor Shizuku pelo shell ADB...")
        val response = adbManager.executeShellCommand(startCommand())
            ?: return fail(adbManager.lastError ?: "Falha ao executar comando ADB")
        // The command redirects its output and ends with &, so the exit code reflects the shell
        // launching it in the background, not whether the server came up. That is why
        // waitForServer follows.
        if (response.exitCode != 0) {
            return fail("Comando de início falhou (${response.exitCode}): ${response.allOutput.trim()}")
        }

        if (!waitForServer(running = true)) {
            return fail("Servidor Shizuku não respondeu")
        }
        lastError = null
        return StartResult(true, "Shizuku iniciado")
    }

    suspend fun stopServer(): Boolean {
        if (!checkServerStatus()) {
            // A server that is not running counts as already stopped, so the call returns true.
            lastError = null
            return true
        }
        try {
            Shizuku.exit()
        } catch (e: Exception) {
            // The server may die before it answers the exit call.
            Log.d(TAG, "exit: ${e.message}")
        }
        if (!waitForServer(running = false)) {
            lastError = "Servidor Shizuku não parou"
            return false
        }
        lastError = null
        return true
    }

    /**
     * Polls every 100 ms until the ping result equals running. Because the loop test is <=, a 5000
     * ms limit gives 51 checks, at waited 0, 100, … 5000, before it returns false.
     */
    private suspend fun waitForServer(running: Boolean): Boolean {
        var waited = 0L
        while (waited <= SERVER_WAIT_MS) {
            if (checkServerStatus() == running) return true
            delay(POLL_MS)
            waited += POLL_MS
        }
        return false
    }

    /**
     * Records the message, logs it and returns a failed result with needsPairing left false.
     */
    private fun fail(message: String): StartResult {
        lastError = message
        Log.e(TAG, message)
        return StartResult(false, message)
    }
}
