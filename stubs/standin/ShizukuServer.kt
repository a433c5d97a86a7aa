// Stand-in for the Shizuku server (another app's server process, running as the phone's shell).
// It answers the moe.shizuku.server.IShizukuService calls that the Shizuku API makes and hands its
// binder to the app through the app's ShizukuProvider, as the real server does. A permission
// request is answered as a person would in Shizuku's dialog: allowPermission, from the setting
// talrenex.shizuku.allow (allow by default). newProcess runs "sh -c" on this machine. After exit()
// its binder is dead: pingBinder is false and the app's death recipients run.
package standin

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.os.ShellCallback
import android.util.Log

import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection

import java.io.File
import java.io.FileDescriptor
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Keeps at most one running server: start registers it and passes its binder to the app's
 * provider, and stop makes it exit. Calls reach it through ServerBinder, which refuses every call
 * once the server is dead.
 */
object ShizukuServer {
    private const val TAG = "ShizukuServer"
    private const val SHELL_UID = 2000

    @Volatile
    var allowPermission: Boolean = System.getProperty("talrenex.shizuku.allow", "true").toBoolean()

    @Volatile
    private var running: Server? = null

    val isRunning: Boolean get() = running != null

    /** Starts the server and sends its binder to the app's provider (content://PACKAGE.shizuku). */
    @Synchronized
    fun start(context: Context) {
        if (running != null) return
        val server = Server()
        running = server
        Log.i(TAG, "Servidor Shizuku iniciado (uid $SHELL_UID)")
        val extras = Bundle().apply {
            putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(server.binder))
        }
        context.contentResolver.call(Uri.parse("content://${context.packageName}.shizuku"), "sendBinder", null, extras)
    }

    @Synchronized
    fun stop() {
        running?.exit()
    }

    private class Server : IShizukuService.Stub() {
        val binder = ServerBinder(this)
        private var application: IShizukuApplication? = null
        @Volatile private var granted = false
        @Volatile private var denied = false

        private fun alive() {
            if (!binder.alive) throw DeadObjectException()
        }

        override fun getVersion(): Int { alive(); return 13 }
        override fun getUid(): Int { alive(); return SHELL_UID }
        /**
         * Grants every permission, unlike the Shizuku server, which checks it for the shell user.
         */
        override fun checkPermission(permission: String?): Int { alive(); return PackageManager.PERMISSION_GRANTED }
        override fun checkSelfPermission(): Boolean { alive(); return granted }
        override fun shouldShowRequestPermissionRationale(): Boolean { alive(); return denied }

        override fun attachApplication(application: IShizukuApplication?, args: Bundle?) {
            alive()
            this.application = application
            application?.bindApplication(Bundle().apply {
                putInt("shizuku:attach-reply-uid", SHELL_UID)
                putInt("shizuku:attach-reply-version", 13)
                putInt("shizuku:attach-reply-patch-version", 0)
                putString("shizuku:attach-reply-secontext", "u:r:shell:s0")
                putBoolean("shizuku:attach-reply-permission-granted", granted)
                putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", denied)
            })
        }

        /** Shizuku's dialog: the person's answer comes back a moment later. */
        override fun requestPermission(requestCode: Int) {
            alive()
            Thread {
                Thread.sleep(100)
                granted = allowPermission
                denied = !allowPermission
                Log.i(TAG, "Pedido de permissão ${if (granted) "permitido" else "negado"}")
                application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
                    putBoolean("shizuku:request-permission-reply-allowed", granted)
                })
            }.start()
        }

        override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
            alive()
            if (!granted) throw SecurityException("Permissão Shizuku negada")
            val builder = ProcessBuilder(*cmd)
            dir?.let { builder.directory(File(it)) }
            env?.forEach { builder.environment()[it.substringBefore('=')] = it.substringAfter('=') }
            return RemoteProcess(builder.start())
        }

        override fun exit() {
            Log.i(TAG, "Servidor Shizuku encerrando")
            synchronized(ShizukuServer) { if (running === this) running = null }
            binder.die()
        }

        override fun getSELinuxContext(): String = "u:r:shell:s0"
        /**
         * Gives back the default for every name, unlike the Shizuku server, which reads the
         * phone's system property.
         */
        override fun getSystemProperty(name: String?, defaultValue: String?): String? = defaultValue
        override fun setSystemProperty(name: String?, value: String?) = Unit
        /**
         * Starts no user service and returns -1, unlike the Shizuku server, which starts one.
         */
        override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = -1
        override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = -1
        override fun attachUserService(binder: IBinder?, options: Bundle?) = Unit
        override fun dispatchPackageChanged(intent: Intent?) = Unit
        override fun isHidden(uid: Int): Boolean = false
        override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = Unit
        override fun getFlagsForUid(uid: Int, mask: Int): Int = 0
        override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = Unit
    }

    /** The server's binder as the app holds it: alive until exit, then dead for every caller. */
    private class ServerBinder(private val server: Server) : IBinder {
        @Volatile var alive = true
        private val recipients = CopyOnWriteArrayList<IBinder.DeathRecipient>()

        fun die() {
            alive = false
            Thread { recipients.forEach { it.binderDied() } }.start()
        }

        override fun getInterfaceDescriptor(): String = server.interfaceDescriptor!!
        override fun pingBinder(): Boolean = alive
        override fun isBinderAlive(): Boolean = alive
        override fun queryLocalInterface(descriptor: String): IInterface? = if (alive) server.queryLocalInterface(descriptor) else null
        override fun dump(fd: FileDescriptor, args: Array<out String>?) = Unit
        override fun dumpAsync(fd: FileDescriptor, args: Array<out String>?) = Unit
        override fun shellCommand(
            `in`: FileDescriptor?, out: FileDescriptor?, err: FileDescriptor?, args: Array<out String>?,
            shellCallback: ShellCallback?, resultReceiver: ResultReceiver?
        ) = Unit
        override fun getExtension(): IBinder? = null

        override fun transact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (!alive) throw DeadObjectException()
            return server.transact(code, data, reply, flags)
        }

        override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
            if (!alive) throw DeadObjectException()
            recipients.add(recipient)
        }

        override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int): Boolean = recipients.remove(recipient)
    }

    /** A process started by newProcess; its streams reach the app through pipes. */
    private class RemoteProcess(private val process: Process) : IRemoteProcess.Stub() {
        private val stdout by lazy { pipeFrom(process.inputStream) }
        private val stderr by lazy { pipeFrom(process.errorStream) }
        private val stdin by lazy { pipeTo(process.outputStream) }

        /** The pipe is a file under Robolectric, so the read end is handed on once the output is whole. */
        private fun pipeFrom(source: InputStream): ParcelFileDescriptor {
            val (read, write) = ParcelFileDescriptor.createPipe()
            // getInputStream therefore returns only after the process closes its output, unlike
            // the Shizuku server, whose stream returns while the process still runs.
            ParcelFileDescriptor.AutoCloseOutputStream(write).use { source.copyTo(it) }
            return read
        }

        private fun pipeTo(target: OutputStream): ParcelFileDescriptor {
            val (read, write) = ParcelFileDescriptor.createPipe()
            Thread { ParcelFileDescriptor.AutoCloseInputStream(read).use { input -> target.use { input.copyTo(it) } } }.start()
            return write
        }

        override fun getInputStream(): ParcelFileDescriptor = stdout
        override fun getErrorStream(): ParcelFileDescriptor = stderr
        override fun getOutputStream(): ParcelFileDescriptor = stdin
        override fun waitFor(): Int = process.waitFor()
        override fun exitValue(): Int = process.exitValue()
        override fun destroy() = process.destroy()
        override fun alive(): Boolean = process.isAlive
        override fun waitForTimeout(timeout: Long, unit: String): Boolean = process.waitFor(timeout, TimeUnit.valueOf(unit))
    }
}
