// Stand-in for the Flutter engine (Flutter is not served here): a messenger for the channels and
// the plugin registry, with only the members that the app calls.
package io.flutter.embedding.engine

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    inner class PluginRegistry {
        private val plugins = mutableListOf<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            plugins.add(plugin)
            plugin.onAttachedToEngine(binding)
        }

        internal fun removeAll() {
            plugins.forEach { it.onDetachedFromEngine(binding) }
            plugins.clear()
        }
    }

    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry()
    private val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger)

    fun destroy() {
        plugins.removeAll()
    }
}
