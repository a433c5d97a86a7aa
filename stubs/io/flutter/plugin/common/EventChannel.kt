// Stand-in for the Flutter engine's EventChannel (Flutter is not served here).
package io.flutter.plugin.common

/**
 * Handlers are kept by name in the messenger with no codec, unlike Flutter, which encodes each
 * event.
 */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }
}
