/*
 * Pairs this phone with its own Wi-Fi debugging ADB service and keeps one dadb connection to it
 * for running shell commands. An mDNS browse finds the host and port of either the pairing or the
 * connect service. pairDevice sends the app's public key with the user's code, and connectToAdb
 * opens a connection with the same key pair and proves it with a test command. The key files, the
 * paired flag, the cached connect endpoint, the connection and lastError are shared across these
 * calls, so pairing has to succeed before a connect can. clearPairing resets all of that state.
 */
package com.talrenex.talrenex.adb

import android.content.Context
import android.util.Log

import dadb.AdbKeyPair
import dadb.AdbShellResponse
import dadb.Dadb

import io.github.muntashirakon.adb.PairingConnectionCtx
import io.github.muntashirakon.adb.android.AdbMdns

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pareamento e conexão ADB via Depuração Wi-Fi
 *
 * Uma instância por app. O par de chaves ADB fica nos arquivos do app; o pareamento é lembrado
 * nas SharedPreferences até clearPairing.
 */
class TalrenexAdbManager private constructor(private val context: Context) {

    /**
     * host is the resolved IP address string from the mDNS result, and port has already been
     * checked to lie in 1..65535 by discover.
     */
    data class ServiceInfo(val host: String, val port: Int)

    companion object {
        private const val TAG = "TalrenexAdbManager"
        private const val PAIRING_SERVICE = "adb-tls-pairing"
        private const val CONNECT_SERVICE = "adb-tls-connect"
        private const val DISCOVERY_TIMEOUT_MS = 5000L
        private const val PREFS = "talrenex_adb"
        private const val KEY_PAIRED = "paired"

        @Volatile
        private var instance: TalrenexAdbManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the manager exists, and
         * the second check inside the lock stops two first callers from each building one. Only
         * the application context is kept, so the singleton never holds an Activity.
         */
        fun getInstance(context: Context): TalrenexAdbManager =
            instance ?: synchronized(this) {
                instance ?: TalrenexAdbManager(context.applicationContext).also { instance = it }
            }
    }

    /** Motivo da última falha; null depois de um sucesso. */
    @Volatile
    var lastError: String? = null
        private set

    @Volatile
    private var dadb: Dadb? = null
    /**
     * The connect endpoint from the last discovery. connectToAdb reuses it unless forceRediscovery
     * is set, and only clearPairing drops it. It is not volatile, unlike dadb.
     */
    private var connectService: ServiceInfo? = null

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val privateKeyFile = File(context.filesDir, "adbkey")
    private val publicKeyFile = File(context.filesDir, "adbkey.pub")

    /**
     * Both key files are regenerated when either one is missing, and the pair is then read back
     * from disk. Regenerating replaces any key the phone already knew. The lock stops concurrent
     * pair and connect calls from generating twice.
     */
    @Synchronized
    private fun keyPair(): AdbKeyPair {
        if (!privateKeyFile.exists() || !publicKeyFile.exists()) {
            AdbKeyPair.generate(privateKeyFile, publicKeyFile)
        }
        return AdbKeyPair.read(privateKeyFile, publicKeyFile)
    }

    suspend fun discoverPairingService(): ServiceInfo? = discover(PAIRING_SERVICE)

    /**
     * Browses for the given service type and completes a deferred from the first callback that has
     * an address and a valid port. It waits at most 5000 ms and returns null on timeout. Later
     * callbacks call complete on an already completed deferred, which has no effect.
     */
    private suspend fun discover(serviceType: String): ServiceInfo? {
        val found = CompletableDeferred<ServiceInfo>()
        val mdns = AdbMdns(context, serviceType) { address, port ->
            if (address != null && port in 1..65535) {
                // When hostAddress is null, return@AdbMdns leaves only this callback, so that
                // result is skipped and discovery keeps waiting.
                found.complete(ServiceInfo(address.hostAddress ?: return@AdbMdns, port))
            }
        }
        mdns.start()
        return try {
            withTimeoutOrNull(DISCOVERY_TIMEOUT_MS) { found.await() }
        } finally {
            mdns.stop()
        }.also { Log.d(TAG, "Descoberta $serviceType: $it") }
    }

    /**
     * Runs on the IO dispatcher. keyPair() runs first because the pairing sends the public key
     * file's text. Any exception yields false with the reason in lastError, and the paired flag is
     * set only after the pairing handshake returns.
     */
    suspend fun pairDevice(host: String, port: Int, code: String): Boolean = withContext(Dispatchers.IO) {
        try {
            keyPair()
            val publicKey = publicKeyFile.readText()
            PairingConnectionCtx(host, port, code.toByteArray(), publicKey).use { it.start() }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so isPaired sees true straight away.
            prefs.edit().putBoolean(KEY_PAIRED, true).apply()
            lastError = null
            Log.d(TAG, "Pareado com $host:$port")
            true
        } catch (e: Exception) {
            lastError = "Falha no pareamento: ${e.message}"
            Log.e(TAG, lastError!!)
            false
        }
    }

    /**
     * The endpoint is the cached connectService unless forceRediscovery is true or nothing is
     * cached, and only then does mDNS run. For example, a second call with the default argument
     * reuses the first call's endpoint without browsing.
     */
    suspend fun connectToAdb(forceRediscovery: Boolean = false): Boolean {
        val service = (if (forceRediscovery) null else connectService) ?: discover(CONNECT_SERVICE)
        if (service == null) {
            lastError = "Serviço ADB (adb-tls-connect) não encontrado"
            return false
        }
        // The endpoint is cached before the connection attempt, so a failed connect still leaves
        // it for the next call.
        connectService = service
        return withContext(Dispatchers.IO) {
            try {
                // This sits inside the try, so a throwing close also ends in the catch: the call
                // returns false and the old connection is dropped.
                dadb?.close()
                val connection = Dadb.create(service.host, service.port, keyPair())
                // The connection is made lazily; a first command shows that the phone accepts this key.
                connection.shell("echo ok")
                // dadb is assigned only after the test command has answered, so isAdbConnected
                // never reports a connection that was refused.
                dadb = connection
                lastError = null
                Log.d(TAG, "Conectado ao ADB em ${service.host}:${service.port}")
                true
            } catch (e: Exception) {
                // The previous connection was already closed above, so on failure no connection is
                // held at all.
                dadb = null
                lastError = "Falha na conexão ADB: ${e.message}"
                Log.e(TAG, lastError!!)
                false
            }
        }
    }

    /** Executa um comando no shell ADB conectado; null (e lastError) quando não há conexão ou falha. */
    suspend fun executeShellCommand(command: String): AdbShellResponse? = withContext(Dispatchers.IO) {
        // Copying the volatile field once means a concurrent clearPairing cannot turn it null
        // between the check and the shell call.
        val connection = dadb
        if (connection == null) {
            lastError = "ADB não conectado"
            return@withContext null
        }
        try {
            // A nonzero exit code still counts as success here. Only an exception sets lastError
            // and returns null, and the connection is kept in either case.
            connection.shell(command).also { lastError = null }
        } catch (e: Exception) {
            lastError = "Falha no comando ADB: ${e.message}"
            null
        }
    }

    fun isPaired(): Boolean = prefs.getBoolean(KEY_PAIRED, false)

    /**
     * Reports only that a connection object is held. A connection that drops later still counts
     * until connectToAdb fails or clearPairing runs.
     */
    fun isAdbConnected(): Boolean = dadb != null

    /** Fecha a conexão e esquece o pareamento, com a chave que o telefone conhecia. */
    fun clearPairing() {
        try {
            dadb?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao fechar conexão ADB: ${e.message}")
        }
        dadb = null
        connectService = null
        prefs.edit().remove(KEY_PAIRED).apply()
        // With the key files gone, the next keyPair() call generates a new pair the phone has
        // never seen, so the phone has to be paired again.
        privateKeyFile.delete()
        publicKeyFile.delete()
        lastError = null
    }
}
