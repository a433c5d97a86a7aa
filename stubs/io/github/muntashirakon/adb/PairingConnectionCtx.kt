// Stand-in for libadb-android's pairing client (libadb-android is not served here). It hands this
// client's ADB public key to the device's pairing service together with the pairing code that the
// device shows; start() throws when the device refuses the code. The exchange, one line each way:
// "PAIR <code> <public key>" and "OK" or "FAIL <reason>".
package io.github.muntashirakon.adb

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class PairingConnectionCtx(
    private val host: String,
    private val port: Int,
    private val pswd: ByteArray,
    private val publicKey: String
) : AutoCloseable {

    private val socket = Socket()

    fun start() {
        socket.connect(InetSocketAddress(host, port), 5000)
        socket.soTimeout = 10_000
        val writer = socket.getOutputStream().bufferedWriter()
        writer.write("PAIR ${String(pswd)} ${publicKey.replace('\n', ' ').trim()}\n")
        writer.flush()
        val answer = socket.getInputStream().bufferedReader().readLine()
            ?: throw IOException("O dispositivo fechou a conexão de pareamento")
        if (answer != "OK") throw IOException(answer.removePrefix("FAIL ").trim())
    }

    override fun close() {
        socket.close()
    }
}
