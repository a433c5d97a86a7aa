// Stand-in for the phone's Wireless debugging (adbd, a device). On a loopback address other than
// 127.0.0.1 (setting talrenex.phone.host, 127.0.0.2 by default; ports talrenex.phone.port, 5555,
// and talrenex.phone.pairingPort, 37215) it advertises "adb-tls-pairing"
// while its pairing screen is open and "adb-tls-connect" while debugging is on, through the
// libadb stand-in's AdbMdns. It pairs a client that sends the code that it shows (setting
// talrenex.phone.code) and refuses any other code; a pairing closes the pairing screen. It speaks
// plain ADB (CNXN, AUTH, OPEN, OKAY, WRTE, CLSE; shell v2) to paired keys only and runs shell
// commands with this machine's sh; the command that starts the Shizuku server starts ShizukuServer.
package standin

import android.content.Context
import android.util.Base64
import android.util.Log

import io.github.muntashirakon.adb.android.AdbMdns

import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.RSAPublicKeySpec
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher

object WirelessDebugging {
    private const val TAG = "WirelessDebugging"
    private const val CNXN = 0x4e584e43
    private const val AUTH = 0x48545541
    private const val OPEN = 0x4e45504f
    private const val OKAY = 0x59414b4f
    private const val CLSE = 0x45534c43
    private const val WRTE = 0x45545257
    private const val AUTH_TOKEN = 1
    private const val AUTH_SIGNATURE = 2
    private const val VERSION = 0x01000001
    private const val MAX_DATA = 256 * 1024

    val host: String = System.getProperty("talrenex.phone.host", "127.0.0.2")
    val code: String = System.getProperty("talrenex.phone.code", "482916")
    private val port = Integer.getInteger("talrenex.phone.port", 5555)
    private val pairingPortSetting = Integer.getInteger("talrenex.phone.pairingPort", 37215)
    private val address = InetAddress.getByName(host)
    private val pairedKeys = CopyOnWriteArrayList<PublicKey>()
    @Volatile
    private var context: Context? = null
    private var connectServer: ServerSocket? = null
    private var pairingServer: ServerSocket? = null

    val connectPort: Int get() = connectServer?.localPort ?: -1
    val pairingPort: Int get() = pairingServer?.localPort ?: -1

    /** Turns Wireless debugging on for the app of [context] (the Shizuku server is handed to it). */
    @Synchronized
    fun enable(context: Context) {
        this.context = context.applicationContext
        val server = connectServer ?: listen(port).also { connectServer = it; accept(it, ::serveAdb) }
        AdbMdns.advertise("adb-tls-connect", address, server.localPort)
    }

    /**
     * The person opens "Pair device with pairing code". Given [newPort], a screen open on another
     * port is closed first: the phone gives the reopened screen that port.
     */
    @Synchronized
    fun openPairingScreen(newPort: Int? = null) {
        if (newPort != null && newPort != pairingServer?.localPort) closePairingScreen()
        val server = pairingServer ?: listen(newPort ?: pairingPortSetting).also { pairingServer = it; accept(it, ::servePairing) }
        AdbMdns.advertise("adb-tls-pairing", address, server.localPort)
        Log.i(TAG, "Tela de pareamento aberta: $host:${server.localPort}, código $code")
    }

    @Synchronized
    private fun closePairingScreen() {
        AdbMdns.withdraw("adb-tls-pairing")
        pairingServer?.close()
        pairingServer = null
    }

    private fun listen(port: Int) = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(address, port))
    }

    private fun accept(server: ServerSocket, serve: (Socket) -> Unit) {
        Thread {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                Thread { socket.use { runCatching { serve(it) } } }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    private fun servePairing(socket: Socket) {
        val words = socket.getInputStream().bufferedReader().readLine()?.split(" ", limit = 3) ?: return
        val out = socket.getOutputStream().bufferedWriter()
        if (words.size == 3 && words[0] == "PAIR" && words[1] == code) {
            pairedKeys.add(parseKey(words[2]))
            out.write("OK\n")
            out.flush()
            Log.i(TAG, "Dispositivo pareado")
            closePairingScreen()
        } else {
            out.write("FAIL Código de pareamento incorreto\n")
            out.flush()
        }
    }

    /** An ADB public key as adbkey.pub holds it: base64 of len, n0inv, n[len], rr[len], e (little endian). */
    private fun parseKey(text: String): PublicKey {
        val buffer = ByteBuffer.wrap(Base64.decode(text.trim().substringBefore(' '), Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN)
        val words = buffer.int
        buffer.int
        val modulus = ByteArray(words * 4).also { buffer.get(it) }.reversedArray()
        buffer.position(buffer.position() + words * 4)
        val exponent = buffer.int.toLong()
        return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, modulus), BigInteger.valueOf(exponent)))
    }

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private fun read(input: DataInputStream): Message {
        val header = ByteArray(24).also { input.readFully(it) }
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = buffer.int
        val arg0 = buffer.int
        val arg1 = buffer.int
        val data = ByteArray(buffer.int).also { input.readFully(it) }
        return Message(command, arg0, arg1, data)
    }

    private fun write(out: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val buffer = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv()).put(data)
        synchronized(out) {
            out.write(buffer.array())
            out.flush()
        }
    }

    private fun serveAdb(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        if (read(input).command != CNXN) return
        val token = ByteArray(20).also { SecureRandom().nextBytes(it) }
        write(out, AUTH, AUTH_TOKEN, 0, token)
        val auth = read(input)
        if (auth.command != AUTH || auth.arg0 != AUTH_SIGNATURE || !signedByPairedKey(token, auth.data)) {
            Log.w(TAG, "Conexão ADB recusada: chave não pareada")
            return
        }
        write(out, CNXN, VERSION, MAX_DATA, "device::ro.product.name=talrenex;features=shell_v2,cmd\u0000".toByteArray())
        var nextId = 1
        while (true) {
            val message = try { read(input) } catch (e: EOFException) { return }
            when (message.command) {
                OPEN -> {
                    val localId = nextId++
                    val service = String(message.data).trimEnd('\u0000')
                    write(out, OKAY, localId, message.arg0)
                    Thread { runShell(out, localId, message.arg0, service.substringAfter(':')) }.start()
                }
                WRTE -> write(out, OKAY, message.arg1, message.arg0)
            }
        }
    }

    private fun signedByPairedKey(token: ByteArray, signature: ByteArray): Boolean = pairedKeys.any { key ->
        runCatching {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
            cipher.doFinal(signature).takeLast(token.size) == token.toList()
        }.getOrDefault(false)
    }

    /** Runs [command] with sh and sends its output as shell v2 packets: 1 stdout, 2 stderr, 3 exit code. */
    private fun runShell(out: OutputStream, localId: Int, remoteId: Int, command: String) {
        fun packet(id: Int, data: ByteArray) = ByteBuffer.allocate(5 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(id.toByte()).putInt(data.size).put(data).array()
        try {
            if (command.contains("--nice-name=shizuku_server")) {
                context?.let { ShizukuServer.start(it) }
                write(out, WRTE, localId, remoteId, packet(3, byteArrayOf(0)))
            } else {
                val process = ProcessBuilder("sh", "-c", command).start()
                val stderr = Thread { process.errorStream.readBytes().let { if (it.isNotEmpty()) write(out, WRTE, localId, remoteId, packet(2, it)) } }
                stderr.start()
                val stdout = process.inputStream.readBytes()
                stderr.join()
                if (stdout.isNotEmpty()) write(out, WRTE, localId, remoteId, packet(1, stdout))
                write(out, WRTE, localId, remoteId, packet(3, byteArrayOf(process.waitFor().toByte())))
            }
            write(out, CLSE, localId, remoteId)
        } catch (e: Exception) {
            Log.e(TAG, "Falha no shell: ${e.message}")
        }
    }
}
