/*
 * Hosts the Flutter UI and connects it to native code: it registers a Shizuku plugin plus two
 * method channels, one returning build properties and one opening system settings screens with
 * ordered fallbacks. On creation it asks for notification permission on Android 13 and later.
 * Shizuku binder and permission listeners are attached only between onResume and onPause, and each
 * change they see reaches ShizukuBridge and ShizukuCommands through updateShizukuStatus. Every
 * resume also schedules a Firebase token fetch five seconds later, and its result is written to
 * the preferences file that Flutter's shared_preferences plugin reads.
 */
package com.talrenex.talrenex

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import rikka.shizuku.Shizuku

class MainActivity : FlutterFragmentActivity() {

    private val TAG = "Talrenex_Shizuku"
    /**
     * A Dart MethodChannel reaches these handlers only if it uses the identical name string.
     */
    private val DEVICE_SETTINGS_CHANNEL = "talrenex/device_settings"
    private val DEVICE_INFO_CHANNEL = "talrenex/device_info"
    /**
     * onRequestPermissionsResult matches this code to recognise the answer to the notification
     * prompt; it is separate from the 9000 code passed to Shizuku.
     */
    private val REQUEST_CODE_POST_NOTIFICATIONS = 1001

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Adding the plugin to the engine triggers its own attach callbacks, so it runs its
        // channel next to the two inline channels below.
        flutterEngine.plugins.add(ShizukuChannel())

        // Only getDeviceInfo is handled; any other method name answers notImplemented, which Dart
        // receives as a MissingPluginException.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            DEVICE_INFO_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getDeviceInfo" -> {
                    result.success(getDeviceInfo())
                }
                else -> result.notImplemented()
            }
        }

        // Each branch reports success(true) as soon as startActivity returns, which means the
        // screen was launched, not that the user changed anything. In the single-intent branches,
        // a launch failure such as no activity resolving the action falls to the outer catch and
        // becomes SETTINGS_ERROR.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            DEVICE_SETTINGS_CHANNEL
        ).setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "openWifiSettings" -> {
                        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        result.success(true)
                    }
                    "openDeveloperSettings" -> {
                        startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                        result.success(true)
                    }
                    "openSecuritySettings" -> {
                        // Candidates go from most specific to most general: biometric enrollment
                        // limited to strong biometrics, then fingerprint enrollment, then security
                        // settings, and finally the main settings page.
                        val intents = listOf(
                            Intent("android.settings.BIOMETRIC_ENROLL").apply {
                                putExtra(
                                    "android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED",
                                    BIOMETRIC_STRONG
                                )
                            },
                            Intent("android.settings.FINGERPRINT_ENROLL"),
                            Intent("android.settings.SECURITY_SETTINGS"),
                            Intent(Settings.ACTION_SETTINGS)
                        )
                        var opened = false
                        // startActivity throws when no activity resolves the intent, so the empty
                        // catch moves on to the next candidate and break stops at the first
                        // launch. For example, where BIOMETRIC_ENROLL is unknown, the first call
                        // throws and FINGERPRINT_ENROLL is tried next.
                        for (intent in intents) {
                            try {
                                startActivity(intent)
                                opened = true
                                break
                            } catch (_: Exception) {
                            }
                        }
                        // opened stays false only if every candidate threw, including the plain
                        // settings page.
                        if (opened) {
                            result.success(true)
                        } else {
                            result.error(
                                "SETTINGS_ERROR",
                                "Não foi possível abrir Segurança/Biometria",
                                null
                            )
                        }
                    }
                    "openSystemSettings" -> {
                        startActivity(Intent(Settings.ACTION_SETTINGS))
                        result.success(true)
                    }
                    "openDeviceInfoSettings" -> {
                        startActivity(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
                        result.success(true)
                    }
                    "openAboutPhoneSettings" -> {
                        // Explicit components for About phone and software information screens in
                        // the stock settings app and in vendor settings packages come first, then
                        // the generic device-info action, then main settings. If a named class
                        // does not exist on this device, startActivity throws and the loop tries
                        // the next entry.
                        val intents = listOf(
                            Intent().setClassName("com.android.settings", "com.android.settings.Settings\$SoftwareInfoActivity"),
                            Intent().setClassName("com.samsung.android.settings", "com.samsung.android.settings.softwareinformation.SoftwareInformationActivity"),
                            Intent().setClassName("com.android.settings", "com.android.settings.Settings\$DeviceInfoSettingsActivity"),
                            Intent().setClassName("com.android.settings", "com.android.settings.Settings\$AboutPhoneActivity"),
                            Intent().setClassName("com.android.settings", "com.android.settings.MiuiDeviceInfoSettings"),
                            Intent().setClassName("com.android.settings", "com.android.settings.MiuiAboutPhoneActivity"),
                            Intent(Settings.ACTION_DEVICE_INFO_SETTINGS),
                            Intent(Settings.ACTION_SETTINGS)
                        )

                        var opened = false
                        for (intent in intents) {
                            try {
                                startActivity(intent)
                                opened = true
                                break
                            } catch (_: Exception) {
                            }
                        }

                        if (opened) {
                            result.success(true)
                        } else {
                            result.error(
                                "SETTINGS_ERROR",
                                "Não foi possível abrir Sobre o telefone",
                                null
                            )
                        }
                    }
                    "openAccountsSettings" -> {
                        // Sync settings come first, then the add-account screen, then main
                        // settings, using the same first-success loop.
                        val intents = listOf(
                            Intent(Settings.ACTION_SYNC_SETTINGS),
                            Intent("android.settings.ADD_ACCOUNT_SETTINGS"),
                            Intent(Settings.ACTION_SETTINGS)
                        )

                        var opened = false
                        for (intent in intents) {
                            try {
                                startActivity(intent)
                                opened = true
                                break
                            } catch (_: Exception) {
                            }
                        }

                        if (opened) {
                            result.success(true)
                        } else {
                            result.error(
                                "SETTINGS_ERROR",
                                "Não foi possível abrir Contas",
                                null
                            )
                        }
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // e.message can be null, and it is then passed to Dart as a null error message.
                result.error("SETTINGS_ERROR", e.message, null)
            }
        }

        // This is the first Shizuku probe, made when the engine is configured; onResume probes
        // again after it attaches the listeners.
        initShizuku()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs on every activity creation, including recreation; if the permission is already
        // granted it only logs.
        solicitarPermissaoNotificacao()
    }

    private fun solicitarPermissaoNotificacao() {
        // Android versions below 13 have no runtime notification permission, so nothing is
        // requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("FCM", "📱 Android 13+: Verificando permissão POST_NOTIFICATIONS...")

            val temPermissao = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (temPermissao) {
                Log.d("FCM", "✅ Permissão POST_NOTIFICATIONS já concedida")
            } else {
                Log.d("FCM", "⚠️ Permissão POST_NOTIFICATIONS não concedida")

                val deveExplicar = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                )

                // The rationale flag only changes the log line; the request below is made in both
                // cases.
                if (deveExplicar) {
                    Log.d("FCM", "ℹ️ Mostrando explicação ao usuário (permissão já foi negada antes)")
                } else {
                    Log.d("FCM", "📤 Solicitando permissão POST_NOTIFICATIONS ao usuário...")
                }

                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_CODE_POST_NOTIFICATIONS
                )
            }
        } else {
            Log.d("FCM", "Android < 13: Permissão de notificação não necessária")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_CODE_POST_NOTIFICATIONS -> {
                // grantResults can be empty when the request is interrupted, so an empty array
                // counts as denial; index 0 is the only permission requested. The outcome is only
                // logged.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("FCM", "Usuário CONCEDEU permissão de notificação!")
                    Log.d("FCM", "Notificações push agora estão habilitadas")
                } else {
                    Log.d("FCM", "Usuário NEGOU permissão de notificação")
                    Log.d("FCM", "App continuará funcionando, mas não receberá notificações push")
                }
            }
        }
    }

    private fun initShizuku() {
        Log.d(TAG, "Inicializando Shizuku...")

        try {
            // pingBinder returns false while the Shizuku binder has not arrived. The permission
            // check is then left to binderReceivedListener, which fires only while the listeners
            // from onResume are attached.
            val isAvailable = Shizuku.pingBinder()
            Log.d(TAG, "Shizuku disponível: $isAvailable")

            if (isAvailable) {
                checkShizukuPermission()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao inicializar Shizuku: ${e.message}")
        }
    }

    private fun checkShizukuPermission() {
        try {
            // A grant sets the status to true directly. Otherwise requestPermission(9000) asks
            // Shizuku, and the answer arrives later in permissionResultListener. This path does
            // not set the status to false, so it keeps its previous value until that answer comes.
            val permission = Shizuku.checkSelfPermission()
            Log.d(TAG, "Status da permissão: $permission")

            if (permission == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permissão já concedida!")
                updateShizukuStatus(true)
            } else {
                Log.d(TAG, "Permissão não concedida, solicitando...")
                // As with notifications, the rationale flag only affects logging; the request is
                // made either way.
                if (Shizuku.shouldShowRequestPermissionRationale()) {
                    Log.d(TAG, "Deve mostrar explicação para o usuário")
                }
                Shizuku.requestPermission(9000)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao verificar permissão: ${e.message}")
        }
    }

    override fun onResume() {
        super.onResume()

        // Listeners are attached before initShizuku, so a binder that arrives after a failed ping
        // still triggers a permission check. Adding and removing use the same listener instances,
        // so onPause detaches exactly these.
        try {
            Shizuku.addRequestPermissionResultListener(permissionResultListener)
            Shizuku.addBinderReceivedListener(binderReceivedListener)
            Shizuku.addBinderDeadListener(binderDeadListener)
            initShizuku()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao registrar listeners: ${e.message}")
        }

        // Every resume posts a task to the main looper that waits 5000 ms and then starts a worker
        // thread. The thread only starts the asynchronous token Task, so saving happens later in
        // the completion callback.
        Handler(Looper.getMainLooper()).postDelayed({
            Thread {
                try {
                    buscarTokenFCM()
                } catch (e: Exception) {
                    Log.e("FCM", "Erro ao buscar token (não crítico): ${e.message}")
                }
            }.start()
        }, 5000)
    }

    private fun buscarTokenFCM() {
        try {
            Log.d("FCM", "Iniciando busca do token FCM...")

            // getInstance throws if the default Firebase app is not initialised, and the outer
            // catch logs that. A completion listener added without an executor runs on the main
            // thread.
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.e("FCM", "Falha ao obter token: ${task.exception?.message}")
                        return@addOnCompleteListener
                    }

                    val token = task.result
                    // result has a platform type, so isNullOrEmpty catches both null and empty
                    // before anything is saved.
                    if (token.isNullOrEmpty()) {
                        Log.w("FCM", "⚠️ Token FCM vazio ou nulo")
                        return@addOnCompleteListener
                    }

                    // Only the first 30 characters are logged, so a 150-character token shows as
                    // 30 characters followed by the dots.
                    Log.d("FCM", "✅ Token FCM obtido: ${token.take(30)}...")

                    try {
                        // The file name FlutterSharedPreferences and the "flutter." key prefix
                        // follow the shared_preferences plugin's storage layout, so Dart sees this
                        // value as fcm_token. apply writes to disk asynchronously and reports no
                        // failure.
                        getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                            .edit()
                            .putString("flutter.fcm_token", token)
                            .apply()
                        Log.d("FCM", "✅ Token salvo nas SharedPreferences")
                    } catch (e: Exception) {
                        Log.e("FCM", "⚠️ Erro ao salvar token: ${e.message}")
                    }
                }
        } catch (e: Exception) {
            Log.e("FCM", "⚠️ Erro ao buscar token FCM: ${e.message}")
        }
    }

    override fun onPause() {
        super.onPause()

        try {
            Shizuku.removeRequestPermissionResultListener(permissionResultListener)
            Shizuku.removeBinderReceivedListener(binderReceivedListener)
            Shizuku.removeBinderDeadListener(binderDeadListener)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao remover listeners: ${e.message}")
        }
    }

    /**
     * Property initialisers run during construction, before any lifecycle callback, so these
     * listeners exist when onResume attaches them even though they are declared below it. The
     * request code is not checked, so any Shizuku permission answer received while attached
     * updates the status.
     */
    private val permissionResultListener =
        Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
            Log.d(TAG, "Resultado da permissão: $grantResult")

            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permissão concedida para Shizuku!")
                updateShizukuStatus(true)
            } else {
                Log.e(TAG, "Permissão negada para Shizuku!")
                updateShizukuStatus(false)
            }
        }

    /**
     * Fires when the Shizuku binder arrives while attached and repeats the permission check that
     * initShizuku skipped when pingBinder was false.
     */
    private val binderReceivedListener = Shizuku.OnBinderReceivedListener {
        Log.d(TAG, "Binder do Shizuku recebido!")
        checkShizukuPermission()
    }

    /**
     * Marks Shizuku as unavailable; if a binder arrives later, the permission check runs again and
     * can set it back to true.
     */
    private val binderDeadListener = Shizuku.OnBinderDeadListener {
        Log.e(TAG, "Binder do Shizuku morreu!")
        updateShizukuStatus(false)
    }

    /**
     * Sets the bridge flag and the Dart-facing status together, so both hold the same value for
     * every change routed through here.
     */
    private fun updateShizukuStatus(available: Boolean) {
        Log.d(TAG, "Status do Shizuku atualizado: $available")
        ShizukuBridge.shizukuAvailable = available
        // The Shizuku channel sends this to Dart as a "statusUpdate" event.
        ShizukuCommands.updateShizukuStatus(available)
    }

    /**
     * Every value is a String, with SDK_INT converted, so Dart receives a map of strings; for
     * example, SDK 34 becomes "34".
     */
    private fun getDeviceInfo(): Map<String, String> {
        return mapOf(
            "model" to Build.MODEL,
            "manufacturer" to Build.MANUFACTURER,
            "brand" to Build.BRAND,
            "device" to Build.DEVICE,
            "product" to Build.PRODUCT,
            "hardware" to Build.HARDWARE,
            "androidVersion" to Build.VERSION.RELEASE,
            "sdkInt" to Build.VERSION.SDK_INT.toString()
        )
    }
}
