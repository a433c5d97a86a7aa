// Stand-in for the Flutter engine's messenger (Flutter is not served here). It holds the handlers
// that the channels set, and is the Dart side's way in: invokeMethod calls a method on a channel
// and hands its reply on; listen subscribes to an event channel.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    internal val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()

    /** As Dart's invokeMethod: a channel with no handler answers notImplemented. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }

    /** As Dart's receiveBroadcastStream().listen: false when nothing handles the channel. */
    fun listen(channel: String, sink: EventChannel.EventSink): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(null, sink)
        return true
    }
}
