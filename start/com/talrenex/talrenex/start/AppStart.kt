// The start (see README): runs the call file named by -Dcalls against the app on Robolectric.
// One line each; '#' starts a comment:
//   call <channel> <method> [JSON arguments]     a channel call from the Dart side
//   listen <channel>                             Dart listens to an event channel
//   permission allow|deny                        a person answers the app's permission request
//   push <JSON: from, notification {title, body}, data {...}>   a push message arrives
//   reply <notification id> <text>              a person types text into a notification
//   wait <seconds>                               time passes
//   shizuku start|stop|allow|deny                a person starts or stops Shizuku, or sets the
//                                                answer to its permission dialog
//   pairing open [port]                          a person opens the phone's pairing screen again
//                                                (with a port: closes it and reopens it on that port)
package com.talrenex.talrenex.start

import android.os.Bundle

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import standin.ShizukuServer
import standin.WirelessDebugging

import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun run() {
        val path = System.getProperty("calls") ?: error("Informe o arquivo de chamadas com -Dcalls=ARQUIVO")
        val lines = File(path).readLines()
        val host = AppHost()
        host.launch()
        WirelessDebugging.enable(host.context)
        WirelessDebugging.openPairingScreen()
        println("== telefone: Depuração Wi-Fi em ${WirelessDebugging.host}, porta ${WirelessDebugging.connectPort}; " +
            "tela de pareamento aberta na porta ${WirelessDebugging.pairingPort}, código ${WirelessDebugging.code}")
        for (raw in lines) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            println("-- $line")
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> host.call(words[1], words[2], words.getOrNull(3)?.let { toValue(JSONObject(it)) })
                "listen" -> host.listen(words[1])
                "permission" -> host.answerPermission(words[1] == "allow")
                "push" -> {
                    FirebaseMessagingService.deliver(host.context, RemoteMessage(toBundle(JSONObject(line.removePrefix("push").trim()))))
                    host.settle()
                }
                "reply" -> host.reply(words[1].toInt(), line.split(Regex("\\s+"), limit = 3)[2])
                "wait" -> host.pass((words[1].toDouble() * 1000).toLong())
                "pairing" -> {
                    WirelessDebugging.openPairingScreen(words.getOrNull(2)?.toInt())
                    println("== telefone: tela de pareamento aberta na porta ${WirelessDebugging.pairingPort}")
                }
                "shizuku" -> {
                    when (words[1]) {
                        "start" -> ShizukuServer.start(host.context)
                        "stop" -> ShizukuServer.stop()
                        else -> ShizukuServer.allowPermission = words[1] == "allow"
                    }
                    host.pass(500)
                }
                else -> println("== linha desconhecida: $line")
            }
        }
        host.finish()
    }

    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toValue(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun toBundle(json: JSONObject): Bundle = Bundle().apply {
        json.keys().forEach { key ->
            when (val value = json.get(key)) {
                is JSONObject -> putBundle(key, toBundle(value))
                else -> putString(key, value.toString())
            }
        }
    }
}
