// Stand-in for libadb-android's AdbMdns (libadb-android is not served here). It finds the ADB
// services of one type that are advertised on this machine: a device here (such as the phone's
// stand-in) advertises them with advertise() and withdraws them with withdraw().
package io.github.muntashirakon.adb.android

import android.content.Context

import java.net.InetAddress
import java.util.concurrent.Executors

class AdbMdns(
    context: Context,
    private val serviceType: String,
    private val listener: OnAdbDaemonDiscoveredListener
) {

    fun interface OnAdbDaemonDiscoveredListener {
        fun onPortChanged(hostAddress: InetAddress?, port: Int)
    }

    companion object {
        private val advertised = mutableMapOf<String, Pair<InetAddress, Int>>()
        private val running = mutableListOf<AdbMdns>()
        private val callbacks = Executors.newSingleThreadExecutor { Thread(it, "AdbMdns").apply { isDaemon = true } }

        @Synchronized
        fun advertise(serviceType: String, address: InetAddress, port: Int) {
            advertised[serviceType] = address to port
            running.filter { it.serviceType == serviceType }.forEach { it.found(address, port) }
        }

        @Synchronized
        fun withdraw(serviceType: String) {
            advertised.remove(serviceType)
        }
    }

    private fun found(address: InetAddress, port: Int) {
        callbacks.execute { listener.onPortChanged(address, port) }
    }

    fun start() {
        synchronized(Companion) {
            if (this in running) return
            running.add(this)
            advertised[serviceType]?.let { (address, port) -> found(address, port) }
        }
    }

    fun stop() {
        synchronized(Companion) { running.remove(this) }
    }
}
