/*
 * Bridges a Flutter app to Shizuku shell commands and to an embedded server that is reached over
 * wireless ADB pairing. Calls from Dart arrive on one method channel and are dispatched by name.
 * Quick checks reply at once. Pairing, connection and server work runs in coroutines that reply
 * later. Status changes, command progress and pairing discoveries all share one event channel and
 * reach Dart only while a listener is attached. The plugin must be attached to an engine before
 * any call, because that is where the managers and channels are first created.
 */
package com.talrenex.talrenex

import android.content.Context
import android.os.Build
import android.util.Log

import com.talrenex.talrenex.adb.TalrenexAdbManager
import com.talrenex.talrenex.service.PairingNotificationService
import com.talrenex.talrenex.shizuku.ShizukuServerManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Plugin Flutter para comunicação com Shizuku
 * 
 * Gerencia MethodChannel e EventChannel para executar
 * comandos shell via Shizuku a partir do Flutter.
 */
class ShizukuChannel : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    
    companion object {
        private const val TAG = "ShizukuChannel"
        /**
         * The Dart side must open channels with exactly these names, or its calls and event
         * subscriptions never reach this plugin.
         */
        private const val METHOD_CHANNEL_NAME = "com.talrenex.app/shizuku"
        private const val EVENT_CHANNEL_NAME = "com.talrenex.app/shizuku_events"
    }
    
    /**
     * These lateinit fields are assigned only in onAttachedToEngine, so reading any of them before
     * attachment throws instead of returning null.
     */
    private lateinit var context: Context
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var adbManager: TalrenexAdbManager
    private lateinit var serverManager: ShizukuServerManager
    /**
     * Holds the single active event listener, or null. Every emitter uses ?. on it, so events
     * raised while Dart is not listening are dropped rather than queued.
     */
    private var eventSink: EventChannel.EventSink? = null
    
    // Coroutine scope for async operations
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    /**
     * Builds the managers before registering the handlers, so no incoming call can find adbManager
     * or serverManager uninitialised.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        
        // Initialize Shizuku
        ShizukuCommands.init()
        
        // Initialize ADB manager
        adbManager = TalrenexAdbManager.getInstance(context)
        
        // Initialize server manager
        serverManager = ShizukuServerManager(context)
        
        // Setup MethodChannel
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL_NAME)
        methodChannel.setMethodCallHandler(this)
        
        // Setup EventChannel
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL_NAME)
        // After this, the global status callback is pointed at eventSink and emits maps tagged
        // "statusUpdate".
        eventChannel.setStreamHandler(this)
        
        // Setup status update callback
        ShizukuCommands.shizukuStatusUpdate = { available ->
            eventSink?.success(mapOf(
                "type" to "statusUpdate",
                "available" to available
            ))
        }
        
        Log.d(TAG, "ShizukuChannel attached to engine")
    }
    
    /**
     * Unregisters both handlers and clears the global status callback, so the dropped engine's
     * sink is no longer called. Cancelling the scope also abandons any coroutine still waiting to
     * reply.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        ShizukuCommands.shizukuStatusUpdate = null
        
        // Cancel all coroutines
        scope.cancel()
        
        Log.d(TAG, "ShizukuChannel detached from engine")
    }
    
    /**
     * Every branch must answer result exactly once, either at once or from a launched coroutine.
     * Unknown names fall through to notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // === Basic Methods ===
            "isShizukuAvailable" -> {
                result.success(ShizukuCommands.isShizukuAvailable())
            }
            
            "checkPermission" -> {
                result.success(ShizukuCommands.checkPermission())
            }
            
            "requestPermission" -> {
                // The result is handed on rather than answered here, so the reply comes whenever
                // ShizukuCommands answers it.
                ShizukuCommands.requestPermission(result)
            }
            
            "executeCommand" -> {
                val command = call.argument<String>("command")
                // A missing argument is rejected before any command runs, and the early return
                // keeps result from being answered twice.
                if (command == null) {
                    result.error("INVALID_ARGUMENT", "Command cannot be null", null)
                    return
                }
                ShizukuCommands.executeCommand(command, result)
            }
            
            "executeCommands" -> {
                val commands = call.argument<List<String>>("commands")
                if (commands == null) {
                    result.error("INVALID_ARGUMENT", "Commands list cannot be null", null)
                    return
                }
                
                // Set up progress callback via EventChannel
                ShizukuBridge.progressUpdate = object : MethodChannel.Result {
                    // Progress from a batch is pushed to the event stream as given, without the
                    // "type" tag used by the other events, so Dart must tell these payloads apart
                    // from the tagged ones.
                    override fun success(res: Any?) {
                        eventSink?.success(res)
                    }
                    override fun error(code: String, message: String?, details: Any?) {
                        eventSink?.error(code, message, details)
                    }
                    // Progress has no "not implemented" case worth forwarding, so this callback
                    // does nothing.
                    override fun notImplemented() {}
                }
                
                // The final outcome of the batch still goes to the original result; only
                // intermediate progress uses the event channel.
                ShizukuCommands.executeCommands(commands, result)
            }
            
            // === Embedded Shizuku Methods ===
            
            "isWifiDebuggingSupported" -> {
                // Wireless debugging pairing exists from Android 11 (API 30, code R). So a device
                // on API 29 gets false, and one on API 30 or later gets true.
                result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            }
            
            "getEmbeddedShizukuStatus" -> {
                // The scope runs on the main thread with a SupervisorJob. Replies are sent from
                // the main thread, and one failing request does not cancel the others.
                scope.launch {
                    try {
                        val isServerRunning = serverManager.checkServerStatus()
                        
                        // For lastError, a non-null ADB error takes priority; only when the ADB
                        // error is null does the server manager's error show.
                        result.success(mapOf(
                            "wifiDebuggingSupported" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R),
                            "isPaired" to adbManager.isPaired(),
                            "isAdbConnected" to adbManager.isAdbConnected(),
                            "isServerRunning" to isServerRunning,
                            "lastError" to (adbManager.lastError ?: serverManager.getLastError())
                        ))
                    } catch (e: Exception) {
                        result.error("STATUS_ERROR", e.message, null)
                    }
                }
            }
            
            "discoverPairingService" -> {
                scope.launch {
                    try {
                        val service = adbManager.discoverPairingService()
                        // A search that finds no service still counts as a normal reply with
                        // success false. Only a thrown exception becomes DISCOVERY_ERROR.
                        if (service != null) {
                            result.success(mapOf(
                                "success" to true,
                                "host" to service.host,
                                "port" to service.port
                            ))
                        } else {
                            result.success(mapOf(
                                "success" to false,
                                "error" to "Serviço de pareamento não encontrado"
                            ))
                        }
                    } catch (e: Exception) {
                        result.error("DISCOVERY_ERROR", e.message, null)
                    }
                }
            }
            
            "pairWithWifiDebugging" -> {
                val host = call.argument<String>("host")
                val port = call.argument<Int>("port")
                val code = call.argument<String>("code")
                
                // All three arguments are checked before launching, so a bad call fails at once
                // instead of from inside a coroutine.
                if (host == null || port == null || code == null) {
                    result.error("INVALID_ARGUMENT", "host, port e code são obrigatórios", null)
                    return
                }
                
                scope.launch {
                    try {
                        // A failed pairing that returns false still replies with success, with the
                        // manager's lastError put alongside.
                        val success = adbManager.pairDevice(host, port, code)
                        result.success(mapOf(
                            "success" to success,
                            "error" to adbManager.lastError
                        ))
                    } catch (e: Exception) {
                        result.error("PAIRING_ERROR", e.message, null)
                    }
                }
            }
            
            "connectAdb" -> {
                scope.launch {
                    try {
                        // Uses whatever pairing is already stored. Reading lastError right after
                        // keeps the message tied to this attempt.
                        val success = adbManager.connectToAdb()
                        result.success(mapOf(
                            "success" to success,
                            "error" to adbManager.lastError
                        ))
                    } catch (e: Exception) {
                        result.error("CONNECTION_ERROR", e.message, null)
                    }
                }
            }
            
            "startEmbeddedShizuku" -> {
                // Unlike the pairing call, these may be null and are passed on unchecked, so
                // serverManager decides what missing values mean.
                val host = call.argument<String>("host")
                val port = call.argument<Int>("port")
                val code = call.argument<String>("code")
                
                scope.launch {
                    try {
                        val startResult = serverManager.startEmbeddedShizuku(
                            host,
                            port,
                            code
                        )
                        // needsPairing lets Dart know to run the pairing flow before trying the
                        // start again.
                        result.success(mapOf(
                            "success" to startResult.success,
                            "message" to startResult.message,
                            "needsPairing" to startResult.needsPairing
                        ))
                    } catch (e: Exception) {
                        result.error("START_ERROR", e.message, null)
                    }
                }
            }
            
            "stopEmbeddedShizuku" -> {
                scope.launch {
                    try {
                        // Errors are read from serverManager here, not adbManager, because
                        // stopping concerns only the server.
                        val success = serverManager.stopServer()
                        result.success(mapOf(
                            "success" to success,
                            "error" to serverManager.getLastError()
                        ))
                    } catch (e: Exception) {
                        result.error("STOP_ERROR", e.message, null)
                    }
                }
            }
            
            "isEmbeddedShizukuRunning" -> {
                scope.launch {
                    try {
                        // The answer is a bare Boolean, unlike the map from
                        // getEmbeddedShizukuStatus.
                        result.success(serverManager.checkServerStatus())
                    } catch (e: Exception) {
                        result.error("CHECK_ERROR", e.message, null)
                    }
                }
            }
            
            "clearAdbPairing" -> {
                // Runs synchronously on the calling thread and always replies true.
                adbManager.clearPairing()
                result.success(true)
            }
            
            // === Unified Flow Methods (Pairing Notificador) ===
            
            "startPairingMonitor" -> {
                try {
                    // The callbacks are set before monitoring starts, so a service found straight
                    // away still has somewhere to go. Each callback re-posts to the main thread
                    // because the event sink is called from there.
                    PairingNotificationService.onPairingServiceDiscovered = { host, port ->
                        scope.launch(Dispatchers.Main) {
                            eventSink?.success(mapOf(
                                "type" to "pairingDiscovered",
                                "host" to host,
                                "port" to port
                            ))
                        }
                    }
                    
                    // Pairing outcomes go out as "pairingResult" events carrying success and the
                    // error value as given.
                    PairingNotificationService.onPairingResult = { success, error ->
                        scope.launch(Dispatchers.Main) {
                            eventSink?.success(mapOf(
                                "type" to "pairingResult",
                                "success" to success,
                                "error" to error
                            ))
                        }
                    }
                    
                    // Calling this again replaces both callbacks with new ones bound to the
                    // current eventSink.
                    PairingNotificationService.startMonitoring(context)
                    result.success(mapOf("success" to true))
                } catch (e: Exception) {
                    result.error("MONITOR_ERROR", e.message, null)
                }
            }
            
            "stopPairingMonitor" -> {
                try {
                    // The callbacks are cleared before monitoring stops, so a late discovery is
                    // not forwarded after Dart has asked to stop.
                    PairingNotificationService.onPairingServiceDiscovered = null
                    PairingNotificationService.onPairingResult = null
                    PairingNotificationService.stopMonitoring(context)
                    result.success(mapOf("success" to true))
                } catch (e: Exception) {
                    result.error("MONITOR_ERROR", e.message, null)
                }
            }
            
            "pairWithDiscoveredService" -> {
                val code = call.argument<String>("code")
                
                // Only the length is checked. For example, "123456" is accepted and "12345" is
                // rejected, and the characters themselves are not checked to be digits.
                if (code == null || code.length != 6) {
                    result.error("INVALID_ARGUMENT", "Código de 6 dígitos é obrigatório", null)
                    return
                }
                
                // The target is whatever the monitor last recorded, so this call only works after
                // a pairing screen has been detected.
                val host = PairingNotificationService.lastDiscoveredHost
                val port = PairingNotificationService.lastDiscoveredPort
                
                // Both parts must be present. A host without a port is treated the same as nothing
                // found.
                if (host == null || port == null) {
                    result.error("NO_SERVICE", "Serviço de pareamento não detectado. Abra a tela de pareamento nas configurações.", null)
                    return
                }
                
                scope.launch {
                    try {
                        val success = adbManager.pairDevice(host, port, code)
                        if (success) {
                            // Monitoring is stopped only on success. After a failed attempt it is
                            // left as it was, so the same discovered service can be tried again.
                            PairingNotificationService.stopMonitoring(context)
                        }
                        result.success(mapOf(
                            "success" to success,
                            "error" to adbManager.lastError
                        ))
                    } catch (e: Exception) {
                        result.error("PAIRING_ERROR", e.message, null)
                    }
                }
            }
            
            "getDiscoveredPairingInfo" -> {
                val host = PairingNotificationService.lastDiscoveredHost
                val port = PairingNotificationService.lastDiscoveredPort
                
                // Reports found only when both host and port are known, and leaves them out of the
                // map otherwise.
                if (host != null && port != null) {
                    result.success(mapOf(
                        "found" to true,
                        "host" to host,
                        "port" to port
                    ))
                } else {
                    result.success(mapOf("found" to false))
                }
            }
            
            "isPairingMonitorActive" -> {
                // Reads the monitor's own flag, so it reflects any earlier start or stop from any
                // caller.
                result.success(PairingNotificationService.isMonitoring)
            }
            
            "isAdbPaired" -> {
                result.success(adbManager.isPaired())
            }
            
            "isAdbConnected" -> {
                result.success(adbManager.isAdbConnected())
            }
            
            else -> {
                // Tells Dart the method name is unknown, which surfaces there as a missing
                // implementation.
                result.notImplemented()
            }
        }
    }
    
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // A new listener replaces any earlier one, so only the most recent subscriber receives
        // events.
        eventSink = events
        Log.d(TAG, "ShizukuChannel event listener attached")
    }
    
    override fun onCancel(arguments: Any?) {
        // After cancellation, status, progress and pairing events are all discarded until someone
        // listens again.
        eventSink = null
        Log.d(TAG, "ShizukuChannel event listener cancelled")
    }
}
