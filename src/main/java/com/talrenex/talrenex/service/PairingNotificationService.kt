/*
 * Runs a foreground service that keeps browsing mDNS for the adb-tls-pairing service. When the
 * service appears, it posts a notification with an inline reply field where the user types the
 * pairing code. A reply reaches handleCodeSubmission either through the notification's
 * PendingIntent to onStartCommand or as a broadcast to the registered receiver. The handler pairs
 * with the cached host and port, then asks TalrenexAdbManager to connect. Companion-object flags
 * shared by the monitor loop, the mDNS callback and the submission coroutine keep these from
 * overlapping: while isProcessingPairing is set, discovery rounds are skipped and further codes
 * are dropped. Callers start the service with startMonitoring and end it with stopMonitoring, and
 * a successful connection ends it too.
 */
package com.talrenex.talrenex.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

import com.talrenex.talrenex.MainActivity
import com.talrenex.talrenex.adb.TalrenexAdbManager

import io.github.muntashirakon.adb.android.AdbMdns

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Serviço de Foreground que monitora o pareamento ADB via notificação
 *
 * Fluxo:
 * 1. Este serviço continua rodando em background
 * 2. Quando o serviço de pareamento é detectado, mostra notificação
 * 3. Usuário pode digitar o código diretamente na notificação
 * 4. Pareamento e conexão ADB são feitos sem precisar voltar ao app
 *
 * IMPORTANTE: Apenas pareamento ADB simples, sem Shizuku
 */
class PairingNotificationService : Service() {

    /**
     * State lives in the companion object so other components can read the flags and set the
     * callbacks without binding; the setters are private, so only this service changes the flags.
     */
    companion object {
        private const val TAG = "PairingNotificationSvc"
        private const val CHANNEL_ID = "talrenex_pairing_channel"
        /**
         * The two IDs keep the foreground notification apart from the pairing notification: input,
         * progress, success and error are all posted under 9002 and replace each other, while 9001
         * stays until stopForeground removes it.
         */
        private const val NOTIFICATION_ID = 9001
        private const val PAIRING_NOTIFICATION_ID = 9002

        // Ações do serviço
        private const val ACTION_START_MONITORING = "com.talrenex.talrenex.START_PAIRING_MONITOR"
        /**
         * Start and stop are private actions sent only by startMonitoring and stopMonitoring,
         * while the submit action and reply key are public so the notification reply and a
         * broadcast use the same strings.
         */
        private const val ACTION_STOP_MONITORING = "com.talrenex.talrenex.STOP_PAIRING_MONITOR"
        const val ACTION_SUBMIT_CODE = "com.talrenex.talrenex.SUBMIT_PAIRING_CODE"

        // Extras
        const val KEY_PAIRING_CODE = "key_pairing_code"
        
        // Callback para quando pareamento for solicitado
        var onPairingServiceDiscovered: ((host: String, port: Int) -> Unit)? = null
        
        // Callback para resultado do pareamento (sucesso/falha)
        var onPairingResult: ((success: Boolean, error: String?) -> Unit)? = null

        @Volatile
        var isMonitoring: Boolean = false
            private set
        
        // Estado para rastrear se está aguardando código
        @Volatile
        var isWaitingForCode: Boolean = false
            private set
        
        // Estado para evitar processamentos duplicados
        @Volatile
        var isProcessingPairing: Boolean = false
            private set
        
        // Host e porta descobertos (para não buscar novamente)
        @Volatile
        var lastDiscoveredHost: String? = null
            /**
             * Host and port are set only by the mDNS callback after validation and cleared only by
             * stopMdnsMonitoring; code submission and its retries read them instead of searching
             * again.
             */
            private set
        
        @Volatile
        var lastDiscoveredPort: Int? = null
            private set

        /**
         * On Android O and later a background start must use startForegroundService, which obliges
         * the service to call startForeground soon after; onStartCommand does this for the start
         * action.
         */
        fun startMonitoring(context: Context) {
            val intent = Intent(context, PairingNotificationService::class.java).apply {
                action = ACTION_START_MONITORING
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Stopping goes through startService with the stop action, so onStartCommand can tear down
         * the mDNS search and remove the foreground notification before stopSelf; if the service
         * is not running, this creates it first.
         */
        fun stopMonitoring(context: Context) {
            val intent = Intent(context, PairingNotificationService::class.java).apply {
                action = ACTION_STOP_MONITORING
            }
            context.startService(intent)
        }
    }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the monitor loop or a submission
     * running beside it; the whole scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var monitoringJob: Job? = null
    /**
     * Holds the current mDNS browser so the next discovery round, or stopMdnsMonitoring, can stop
     * it before it is replaced.
     */
    private var adbMdns: AdbMdns? = null
    private var codeReceiver: BroadcastReceiver? = null

    /**
     * The channel must exist before any notification is posted and the receiver before a code can
     * arrive, so both are set up once here rather than per command.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        registerCodeReceiver()
    }

    /**
     * When the system restarts the sticky service the intent is null and no branch runs; for the
     * submit action the intent cannot be null because its action matched, so the assertion below
     * holds.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_MONITORING -> {
                startForegroundWithNotification()
                startMdnsMonitoring()
            }
            ACTION_STOP_MONITORING -> {
                stopMdnsMonitoring()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            ACTION_SUBMIT_CODE -> {
                handleCodeSubmission(intent!!)
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Monitoring is stopped before the scope is cancelled so flags and the cached host and port
     * are cleared; cancelling the scope then ends any submission coroutine still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopMdnsMonitoring()
        unregisterCodeReceiver()
        scope.cancel()
    }

    /**
     * Registra receiver para receber código digitado diretamente na notificação
     */
    private fun registerCodeReceiver() {
        // Codes arriving as a broadcast with the submit action are forwarded to the same handler
        // as the PendingIntent path in onStartCommand.
        codeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null && intent.action == ACTION_SUBMIT_CODE) {
                    handleCodeSubmission(intent)
                }
            }
        }
        val filter = IntentFilter(ACTION_SUBMIT_CODE)
        // From Android 13 a context-registered receiver can be marked not exported, so only this
        // app's broadcasts reach it; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(codeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(codeReceiver, filter)
        }
    }

    /**
     * Desregistra o receiver de código
     */
    private fun unregisterCodeReceiver() {
        // unregisterReceiver throws if the receiver is not registered, so the error is logged and
        // swallowed; the field is cleared either way, so a second call does nothing.
        try {
            codeReceiver?.let { unregisterReceiver(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao desregistrar receiver", e)
        }
        codeReceiver = null
    }

    /**
     * Processa o código recebido via notificação
     */
    private fun handleCodeSubmission(intent: Intent) {
        // Results are read from the intent the system filled in when the user replied; a missing
        // bundle or key leaves code null, which the length check then rejects.
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        val code = remoteInput?.getCharSequence(KEY_PAIRING_CODE)?.toString()?.trim()

        Log.d(TAG, "Código recebido via notificação")
        
        // Evitar processamento duplicado
        if (isProcessingPairing) {
            // This check comes before validation, so while one pairing runs a second reply is
            // dropped without any change to the notification.
            Log.w(TAG, "Já está processando um pareamento, ignorando...")
            return
        }

        // Only blankness and length are checked after trimming: " 123456 " becomes "123456" and
        // passes, while "12345" shows the error.
        if (code.isNullOrBlank() || code.length != 6) {
            showErrorNotificationSilent("Digite um código de 6 dígitos")
            // Reexibir notificação de input usando host/porta já descobertos
            val host = lastDiscoveredHost
            val port = lastDiscoveredPort
            if (host != null && port != null) {
                // Both notifications use ID 9002, so with a cached service the silent input
                // notification replaces the error straight away; with nothing cached only the
                // error stays visible.
                showPairingNotificationWithInputSilent(host, port)
            }
            return
        }

        // Marcar que estamos processando
        isProcessingPairing = true
        // Setting the processing flag before the coroutine starts makes the monitor loop skip
        // discovery and later replies return early from this point on.
        isWaitingForCode = false
        
        // Substituir notificação de input pela de progresso
        showPairingInProgressNotification()

        // Pairing and connecting run on the IO scope; each outcome switches to the main thread to
        // reset the flag, post the notification and invoke onPairingResult, so that callback runs
        // on the main thread.
        scope.launch {
            try {
                val host = lastDiscoveredHost
                val port = lastDiscoveredPort
                
                // Host and port are read again inside the coroutine and are null if monitoring was
                // stopped or no service was ever accepted, which ends the attempt with an error.
                if (host == null || port == null) {
                    withContext(Dispatchers.Main) {
                        isProcessingPairing = false
                        showErrorNotification("Serviço de pareamento não encontrado")
                        onPairingResult?.invoke(false, "Serviço não encontrado")
                    }
                    return@launch
                }
                
                val adbManager = TalrenexAdbManager.getInstance(applicationContext)

                // Etapa 1: Pareamento (usa host/porta CACHEADOS da notificação, não redescobre!)
                Log.d(TAG, "Etapa 1: Pareando com $host:$port...")
                // Pairing uses the port from the pairing advertisement; the ADB connection below
                // is a separate step that, with forceRediscovery, looks up its own endpoint.
                val pairResult = adbManager.pairDevice(host, port, code)
                
                if (!pairResult) {
                    withContext(Dispatchers.Main) {
                        isProcessingPairing = false
                        // The flag goes back to waiting, so the cached host/port stay in use for
                        // the retry until the monitor loop finds the service on another port.
                        isWaitingForCode = true // Voltar a aguardar código
                        // The manager's lastError is shown when present; otherwise the message
                        // assumes a wrong code.
                        showErrorNotification(adbManager.lastError ?: "Código incorreto")
                        onPairingResult?.invoke(false, adbManager.lastError)
                        
                        // Reexibir notificação de input após 2 segundos (usa host/porta cacheados)
                        delay(2000)
                        // The two-second delay suspends inside the main-thread context without
                        // blocking it; if monitoring stopped or another code was submitted
                        // meanwhile, isWaitingForCode is false and the input is not re-posted.
                        if (isWaitingForCode) {
                            val cachedHost = lastDiscoveredHost
                            val cachedPort = lastDiscoveredPort
                            if (cachedHost != null && cachedPort != null) {
                                showPairingNotificationWithInputSilent(cachedHost, cachedPort)
                            }
                        }
                    }
                    return@launch
                }

                // Etapa 2: Conectar ao ADB forçando nova descoberta do serviço
                Log.d(TAG, "Etapa 2: Conectando ao ADB (forçando redescoberta)...")
                withContext(Dispatchers.Main) {
                    // The connection message replaces the pairing progress notification under the
                    // same ID before the connection attempt starts.
                    showProgressNotification("Conectando ao ADB...")
                }
                val connected = adbManager.connectToAdb(forceRediscovery = true)

                // isWaitingForCode stays false on this path, so the next discovery round treats
                // even the same host and port as new and posts the input notification again.
                if (!connected) {
                    withContext(Dispatchers.Main) {
                        isProcessingPairing = false
                        showErrorNotification("Falha na conexão ADB: ${adbManager.lastError}")
                        onPairingResult?.invoke(false, "Conexão ADB falhou")
                    }
                    return@launch
                }
                
                withContext(Dispatchers.Main) {
                    isProcessingPairing = false
                    Log.d(TAG, "✓ Pareamento e conexão ADB bem sucedidos!")
                    Log.d(TAG, "⚠ Servidor Shizuku não iniciado (funcionalidade pausada)")
                    
                    showSuccessNotification()
                    onPairingResult?.invoke(true, null)

                    // Aguardar um pouco para notificação ser vista
                    delay(2000)
                    // stopMonitoring sends the stop action back to this service, whose
                    // stopMdnsMonitoring cancels notification 9002; the two-second delay before it
                    // is what keeps the success notification visible.
                    stopMonitoring(applicationContext)
                }

            } catch (e: Exception) {
                // Any exception from pairing or connecting lands here; resetting the flag lets the
                // monitor loop resume discovery, and isWaitingForCode stays false as in the
                // connection-failure path.
                Log.e(TAG, "Erro no pareamento", e)
                withContext(Dispatchers.Main) {
                    isProcessingPairing = false
                    showErrorNotification("Erro: ${e.message}")
                    onPairingResult?.invoke(false, e.message)
                }
            }
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; there the channel's importance, vibration and lights
        // govern the notifications posted to it, and creating an existing channel again does not
        // override the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Pareamento Talrenex",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificações para pareamento Wi-Fi Debugging"
                setShowBadge(true)
                enableVibration(true)
                enableLights(true)
            }

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun startForegroundWithNotification() {
        val notification = createForegroundNotification()
        // Runs on every start action; it must follow startForegroundService promptly, and
        // repeating it just updates notification 9001.
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun createForegroundNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE states mutability as Android 12 and later require; a tap only opens
        // MainActivity, so nothing has to be filled into the intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Talrenex - Procurando pareamento...")
            .setContentText("Abra: Configurações > Opções do desenvolvedor > Depuração Wi-Fi > Parear dispositivo")
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Inicia monitoramento mDNS para detectar serviço de pareamento
     */
    private fun startMdnsMonitoring() {
        // Repeated start actions reach here while the loop runs, and this guard keeps a second
        // loop from starting; the caller has already re-posted the foreground notification.
        if (isMonitoring) {
            Log.d(TAG, "Já está monitorando mDNS")
            return
        }
        
        Log.d(TAG, "Iniciando monitoramento mDNS...")
        // The flags are reset here, but the cached host and port are kept until stopMdnsMonitoring
        // clears them.
        isMonitoring = true
        isWaitingForCode = false
        isProcessingPairing = false

        // Each round runs one discovery of up to ten seconds and then waits five, so with no
        // service advertised a cycle takes about fifteen seconds; the loop ends when
        // stopMdnsMonitoring clears isMonitoring or cancels the job.
        monitoringJob = scope.launch {
            while (isActive && isMonitoring) {
                // Se estiver processando, não fazer nada. Aguardando código, a busca continua:
                // reabrir a tela de pareamento anuncia outra porta
                if (isProcessingPairing) {
                    Log.d(TAG, "Processando, pulando busca...")
                } else {
                    try {
                        Log.d(TAG, "Buscando serviço de pareamento...")
                        // Errors are logged and the loop keeps going, so one failed round does not
                        // end monitoring.
                        discoverPairingService()
                    } catch (e: Exception) {
                        Log.e(TAG, "Erro no monitoramento mDNS", e)
                    }
                }

                // Aguardar antes de tentar novamente
                delay(5000)
            }
        }
    }

    private suspend fun discoverPairingService() {
        // The check is repeated because a submission may have started between the loop's check and
        // this call.
        if (isProcessingPairing) {
            return
        }
        
        // The deferred lets this suspend function wait on the callback-driven result; it is
        // completed only when a new service is accepted.
        val deferred = CompletableDeferred<Boolean>()
        
        try {
            // The previous browser is stopped before a new one is created, since a round that
            // found nothing leaves its browser running.
            adbMdns?.stop()
            
            // The callback may fire several times per round; each report is filtered before it can
            // change state or post a notification.
            adbMdns = AdbMdns(applicationContext, "adb-tls-pairing") { address: java.net.InetAddress?, port: Int ->
                val host = address?.hostAddress ?: "127.0.0.1"
                
                // Validar porta
                if (port <= 0 || port > 65535) {
                    // Ports outside 1..65535 are not valid TCP ports; for example 0 or 70000 are
                    // dropped.
                    Log.w(TAG, "Porta inválida recebida: $port - ignorando callback")
                    return@AdbMdns
                }
                
                // Validar host
                if (host == "127.0.0.1" || host == "0.0.0.0" || host.isBlank()) {
                    Log.w(TAG, "Host inválido recebido: $host - ignorando callback")
                    return@AdbMdns
                }
                
                // Evitar processar o mesmo serviço múltiplas vezes
                if (host == lastDiscoveredHost && port == lastDiscoveredPort && isWaitingForCode) {
                    // The repeat filter applies only while a code is awaited: the same host with a
                    // new port, as when the pairing screen is reopened, passes, replaces the cache
                    // and re-posts the input notification.
                    Log.d(TAG, "Serviço já conhecido, ignorando...")
                    return@AdbMdns
                }
                
                Log.d(TAG, "🎉 Serviço de pareamento detectado: $host:$port")

                // Salvar host/porta descobertos (SÓ AQUI, quando válidos, uma vez por serviço)
                lastDiscoveredHost = host
                // The cache is written before the notification is posted, so a reply to it finds
                // the host and port that it advertises.
                lastDiscoveredPort = port
                isWaitingForCode = true

                // Notificar
                onPairingServiceDiscovered?.invoke(host, port)

                // Mostrar notificação de input
                showPairingNotificationWithInput(host, port)
                
                // Completar a verificação
                deferred.complete(true)
            }

            // Browsing starts here, and results arrive through the callback above.
            adbMdns?.start()
            
            // Esperar por até 10 segundos
            withTimeoutOrNull(10_000) {
                // withTimeoutOrNull returns null after ten seconds without a new service, and the
                // round simply ends.
                deferred.await()
            }
            
            // Se encontrou o serviço, parar a busca
            if (isWaitingForCode) {
                // The browser is stopped only once a code is awaited; otherwise it stays alive
                // until the next round or stopMdnsMonitoring stops it.
                adbMdns?.stop()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Erro na descoberta mDNS", e)
        }
    }

    /**
     * Mostra notificação com som e vibração e campo para digitar código
     */
    private fun showPairingNotificationWithInput(host: String, port: Int) {
        // Criar RemoteInput (campo de entrada de texto)
        val remoteInput = RemoteInput.Builder(KEY_PAIRING_CODE)
            .setLabel("Código de pareamento")
            .build()

        // Criar intent para receber o código
        val submitIntent = Intent(this, PairingNotificationService::class.java).apply {
            // The reply is delivered straight to this service through onStartCommand, so typing
            // the code does not open the app.
            action = ACTION_SUBMIT_CODE
        }

        // FLAG_MUTABLE lets the system add the RemoteInput results to the intent; request code 2
        // with an equal intent means this and the silent variant share one PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it.
        val submitPendingIntent = PendingIntent.getService(
            this, 2, submitIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        // Action com RemoteInput (permite digitar na notificação)
        val replyAction = NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_send,
            "Enviar",
            submitPendingIntent
        )
            .addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(false)
            .setShowsUserInterface(false) // Não abrir app ao digitar
            .build()

        // Priority and defaults take effect only before Android O; from O onward the
        // IMPORTANCE_HIGH channel decides whether it appears as heads-up and makes sound.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Serviço de pareamento encontrado")
            .setContentText("Digite o código de pareamento")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_MAX) // Heads-up notification
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true) // Não pode ser dispensada
            .setAutoCancel(false) // Não cancela ao clicar
            .addAction(replyAction)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE) // Som e vibração
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        // Posting under 9002 replaces any progress, error or earlier input notification.
        notificationManager.notify(PAIRING_NOTIFICATION_ID, notification)
    }

    /**
     * Mostra notificação "Pareando..."
     */
    private fun showPairingInProgressNotification() {
        showProgressNotification("Pareando...")
    }

    /**
     * Mostra notificação de progresso
     */
    fun showProgressNotification(message: String) {
        // Max and progress of 0 with indeterminate set give a spinning bar, and ongoing keeps the
        // user from swiping it away during the attempt.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(message)
            .setContentText("Aguarde...")
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setProgress(0, 0, true)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(PAIRING_NOTIFICATION_ID, notification)
    }

    /**
     * Mostra notificação de sucesso
     */
    fun showSuccessNotification() {
        // Auto-cancel lets a tap dismiss it, and in the success path stopMdnsMonitoring cancels it
        // after the two-second delay.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("✓ Shizuku ativado!")
            .setContentText("Talrenex está pronto para usar com permissões elevadas")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(PAIRING_NOTIFICATION_ID, notification)
    }

    /**
     * Mostra notificação de erro
     */
    fun showErrorNotification(error: String) {
        // Error notifications are not ongoing, so the user can dismiss them, and a later input or
        // progress notification replaces them under the same ID.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("✗ Erro no pareamento")
            .setContentText(error)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(PAIRING_NOTIFICATION_ID, notification)
    }

    /**
     * Mostra notificação de erro SILENCIOSA (não perturba o usuário)
     */
    private fun showErrorNotificationSilent(error: String) {
        // setDefaults(0) asks for no sound or vibration, which takes effect before Android O; from
        // O the channel's settings apply.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("✗ Erro")
            .setContentText(error)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setDefaults(0) // Sem som/vibração
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(PAIRING_NOTIFICATION_ID, notification)
    }

    /**
     * Reexibe notificação de input SILENCIOSA (novas tentativas)
     */
    fun showPairingNotificationWithInputSilent(host: String, port: Int) {
        // Builds the same reply action and PendingIntent as the alerting version, so a reply to
        // either notification reaches handleCodeSubmission.
        val remoteInput = RemoteInput.Builder(KEY_PAIRING_CODE)
            .setLabel("Código de pareamento")
            .build()

        val submitIntent = Intent(this, PairingNotificationService::class.java).apply {
            action = ACTION_SUBMIT_CODE
        }

        val submitPendingIntent = PendingIntent.getService(
            this, 2, submitIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val replyAction = NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_send,
            "Enviar",
            submitPendingIntent
        )
            .addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(false)
            .setShowsUserInterface(false)
            .build()

        // setOnlyAlertOnce keeps it from alerting again when it replaces a notification already
        // showing under 9002, which is the retry case.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Serviço de pareamento encontrado")
            .setContentText("Digite o código de pareamento")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .addAction(replyAction)
            .setDefaults(0) // SEM som/vibração - completamente silenciosa
            .setOnlyAlertOnce(true) // Apenas alerta na primeira vez
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(PAIRING_NOTIFICATION_ID, notification)
    }

    private fun stopMdnsMonitoring() {
        Log.d(TAG, "Parando monitoramento mDNS...")
        // isMonitoring is cleared before the job is cancelled, so the loop also exits at its next
        // check; clearing the cached host and port makes a later start search from scratch.
        isMonitoring = false
        isWaitingForCode = false
        isProcessingPairing = false
        monitoringJob?.cancel()
        monitoringJob = null
        // Stopping and dropping the browser means no further reports arrive from it after the
        // flags were reset.
        adbMdns?.stop()
        adbMdns = null
        lastDiscoveredHost = null
        lastDiscoveredPort = null

        // Remover notificação de pareamento
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Only the pairing notification is cancelled here; the foreground one is removed by
        // stopForeground in the stop action.
        notificationManager.cancel(PAIRING_NOTIFICATION_ID)
    }
}
