/*
 * Runs shell commands through Shizuku for a Flutter method channel and reports what each one
 * printed. executeCommands checks the binder and permission first. It then runs the commands one
 * after another on a single background thread, through executeShellCommand. executeShellCommand
 * starts "sh -c" via Shizuku and collects stdout, stderr and the exit code with three helper
 * threads joined by a latch. Per-command progress goes to ShizukuBridge.progressUpdate and the
 * full list goes to the caller's result, both posted to the main looper.
 */
package com.talrenex.talrenex

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import rikka.shizuku.Shizuku

class ShizukuCommands {

    /**
     * Captured outcome of one shell run; this class uses exitCode -1 when the run could not start,
     * failed, or gave no exit code before the timeout.
     */
    data class CommandOutput(
        val stdout: String,
        val stderr: String,
        val exitCode: Int
    )

    companion object {
        private const val TAG = "ShizukuCommands"
        /**
         * Request code handed to Shizuku.requestPermission in requestPermission.
         */
        const val REQUEST_CODE_PERMISSION = 1000
        /**
         * Upper bound on waiting for all three helper threads in executeShellCommand; after it the
         * process is destroyed and whatever was captured so far is returned.
         */
        private const val DEFAULT_PROCESS_TIMEOUT_MS = 60000L // 1 min de espera pelo processo

        /**
         * updateShizukuStatus forwards to this callback and does nothing while it is null.
         */
        var shizukuStatusUpdate: ((Boolean) -> Unit)? = null

        fun init() {
            Log.d(TAG, "Inicializando Shizuku...")
        }

        fun updateShizukuStatus(available: Boolean) {
            shizukuStatusUpdate?.invoke(available)
        }

        /**
         * True only when the binder answers a ping and permission is granted; any exception is
         * logged and treated as unavailable, unlike checkPermission, which skips the ping and lets
         * exceptions propagate.
         */
        fun isShizukuAvailable(): Boolean {
            return try {
                Log.d(TAG, "=== VERIFICAÇÃO REAL DO SHIZUKU ===")

                val binderAlive = Shizuku.pingBinder()
                Log.d(TAG, "Shizuku binder rodando: $binderAlive")

                if (!binderAlive) {
                    Log.e(TAG, "ERRO: Shizuku binder não está rodando!")
                    return false
                }

                val permission = Shizuku.checkSelfPermission()
                Log.d(TAG, "Status da permissão: $permission (PERMISSION_GRANTED=0)")

                if (permission == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "SUCCESS: Shizuku disponível com permissão!")
                    true
                } else {
                    Log.w(TAG, "Shizuku disponível, mas sem permissão. Solicitação pode ser necessária.")
                    false
                }
            } catch (e: Exception) {
                Log.e(TAG, "ERRO na verificação de disponibilidade do Shizuku: ${e.message}", e)
                false
            }
        }

        fun checkPermission(): Boolean {
            return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }

        /**
         * success(true) is sent right after the request is issued, so it only means the dialog was
         * asked for, not that permission was granted; the rationale check only logs.
         */
        fun requestPermission(result: MethodChannel.Result) {
            Log.d(TAG, "Solicitando permissão Shizuku...")
            if (Shizuku.shouldShowRequestPermissionRationale()) {
                Log.d(TAG, "Mostrar racional para permissão.")
            }
            Shizuku.requestPermission(REQUEST_CODE_PERMISSION)
            result.success(true)
        }

        fun executeCommand(command: String, result: MethodChannel.Result) {
            executeCommands(listOf(command), result)
        }

        /**
         * Availability is checked on the calling thread, so the caller gets SHIZUKU_UNAVAILABLE
         * before any thread is started.
         */
        fun executeCommands(commands: List<String>, result: MethodChannel.Result) {
            if (!isShizukuAvailable()) {
                Log.e(TAG, "Shizuku não está disponível ou sem permissão para executar comandos.")
                result.error("SHIZUKU_UNAVAILABLE", "Shizuku não está disponível ou sem permissão para executar comandos.", null)
                return
            }

            // Commands run sequentially on this one thread, and a failing command does not stop
            // the rest, so allResults gets one entry per command in input order.
            Thread {
                val allResults = mutableListOf<Map<String, Any>>()
                commands.forEachIndexed { index, command ->
                    Log.d(TAG, "Executando comando (${index + 1}/${commands.size}): $command")
                    try {
                        val output = executeShellCommand(command)

                        val resultMap = mapOf(
                            "command" to command,
                            "stdout" to output.stdout,
                            "stderr" to output.stderr,
                            "exitCode" to output.exitCode
                        )
                        allResults.add(resultMap)

                        // Progress is posted to the main looper because Flutter channel replies
                        // must happen on the platform thread; "completed" counts finished
                        // commands, e.g. 2 with total 3 after the second command.
                        Handler(Looper.getMainLooper()).post {
                            ShizukuBridge.progressUpdate?.success(
                                mapOf(
                                    "command" to command,
                                    "result" to resultMap,
                                    "completed" to index + 1,
                                    "total" to commands.size
                                )
                            )
                        }

                        Log.d(TAG, "Comando '$command' concluído. Saída: ${output.stdout}, Erro: ${output.stderr}, ExitCode: ${output.exitCode}")

                    } catch (e: Exception) {
                        // Same keys as the success map with exitCode -1, so the final list has a
                        // uniform shape; the progress channel receives this case through error
                        // instead of success.
                        val errorMap = mapOf(
                            "command" to command,
                            "stdout" to "",
                            "stderr" to "Erro de execução: ${e.message}",
                            "exitCode" to -1
                        )
                        allResults.add(errorMap)
                        Handler(Looper.getMainLooper()).post {
                            ShizukuBridge.progressUpdate?.error(
                                "COMMAND_ERROR",
                                "Falha ao executar comando '$command': ${e.message}",
                                errorMap
                            )
                        }
                        Log.e(TAG, "Falha ao executar comando '$command': ${e.message}", e)
                    }
                }

                // Posted from the same thread after every progress post, so the main looper runs
                // it after all of them.
                Handler(Looper.getMainLooper()).post {
                    result.success(allResults)
                    Log.d(TAG, "Todos os comandos concluídos.")
                }
            }.start()
        }

        /**
         * Binder and permission are checked again per command because either can change after the
         * initial check in executeCommands.
         */
        private fun executeShellCommand(command: String): CommandOutput {
            if (!Shizuku.pingBinder()) {
                Log.e(TAG, "Shizuku binder indisponível")
                return CommandOutput("", "Shizuku binder indisponível", -1)
            }

            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Permissão Shizuku negada")
                return CommandOutput("", "Permissão Shizuku negada", -1)
            }

            return try {
                // Running through "sh -c" lets the command string use pipes, redirects and
                // chaining; null environment and directory are passed.
                val process: Process = Shizuku.newProcess(arrayOf("sh", "-c", command), null, null)

                // Threads para ler stdout/stderr de forma bloqueante
                val stdoutRef = AtomicReference("")
                val stderrRef = AtomicReference("")
                // Stays -1 when both waitFor and exitValue fail, or when the timeout fires before
                // waitFor returns.
                val exitCodeRef = AtomicReference(-1)
                // Latch para sabermos quando stdout, stderr e waitFor terminaram
                val latch = CountDownLatch(3)

                // stdout and stderr are drained on separate threads so neither pipe can fill up
                // and block the process while the other is being read.
                val stdoutThread = Thread {
                    try {
                        val stdoutBuf = StringBuilder()
                        BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                            var line: String?
                            while (reader.readLine().also { line = it } != null) {
                                // A '\n' is appended to every line, so non-empty output always
                                // ends with a newline; output "a\nb" is stored as "a\nb\n".
                                stdoutBuf.append(line).append('\n')
                            }
                        }
                        stdoutRef.set(stdoutBuf.toString())
                        Log.d(TAG, "stdout lido: ${stdoutBuf.length} chars")
                    } catch (e: Exception) {
                        Log.e(TAG, "Erro ao ler stdout: ${e.message}")
                    } finally {
                        latch.countDown()
                    }
                }

                val stderrThread = Thread {
                    try {
                        val stderrBuf = StringBuilder()
                        BufferedReader(InputStreamReader(process.errorStream)).use { reader ->
                            var line: String?
                            while (reader.readLine().also { line = it } != null) {
                                stderrBuf.append(line).append('\n')
                            }
                        }
                        stderrRef.set(stderrBuf.toString())
                        Log.d(TAG, "stderr lido: ${stderrBuf.length} chars")
                    } catch (e: Exception) {
                        Log.e(TAG, "Erro ao ler stderr: ${e.message}")
                    } finally {
                        latch.countDown()
                    }
                }

                val waitThread = Thread {
                    try {
                        val waitResult = process.waitFor()
                        exitCodeRef.set(waitResult)
                        Log.d(TAG, "Processo terminou com código: $waitResult")
                    } catch (e: Exception) {
                        Log.e(TAG, "Erro no waitFor: ${e.message}")
                        try {
                            // Fallback when waitFor throws, such as on interruption; exitValue
                            // itself throws if the process has not exited yet.
                            exitCodeRef.set(process.exitValue())
                        } catch (ex: Exception) {
                            Log.e(TAG, "Também falhou exitValue: ${ex.message}")
                        }
                    } finally {
                        latch.countDown()
                    }
                }

                stdoutThread.start()
                stderrThread.start()
                waitThread.start()

                // Aguarda que todas as threads terminem (ou timeout)
                val finished = latch.await(DEFAULT_PROCESS_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                // On timeout the helper threads are neither joined nor stopped, and a stream still
                // being read leaves its reference at "", because each reference is set only after
                // its stream ends.
                if (!finished) {
                    Log.w(TAG, "Timeout ao executar comando via Shizuku: $command")
                    // tente destruir o processo
                    try {
                        process.destroy()
                    } catch (e: Exception) {
                        Log.e(TAG, "Erro ao destruir processo: ${e.message}")
                    }
                }

                // Snapshot of the references at this moment; after a timeout it can mix completed
                // and empty fields.
                CommandOutput(stdoutRef.get(), stderrRef.get(), exitCodeRef.get())
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao executar via Shizuku.newProcess: $command", e)
                // Reached when newProcess or thread startup throws; the message goes into stderr
                // so the caller still gets a CommandOutput.
                CommandOutput("", "Erro: ${e.message}", -1)
            }
        }
    }
}
