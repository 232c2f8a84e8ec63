// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: instead of carrying encoded
// messages to Dart, it hands a MethodCall sent on a channel name to the handler set for that name.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Returns false when no handler is set for [channel]; the reply then never comes. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, reply)
        return true
    }
}
