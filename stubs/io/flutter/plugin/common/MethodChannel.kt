// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel, MethodCall and Result.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * This stub has only success, unlike Flutter's Result, which also has error and
     * notImplemented.
     */
    fun interface Result {
        fun success(result: Any?)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Non-map arguments give null here, unlike Flutter, which throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
