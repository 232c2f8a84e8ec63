// Stand-in for Flutter's engine (io.flutter.embedding.engine.FlutterEngine): it runs no Dart; it
// keeps the plugins added to it and a messenger that routes channel calls inside this process.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(val context: Context) {
    val plugins = PluginRegistry()
    val dartExecutor = DartExecutor()

    class PluginRegistry {
        private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            plugins[plugin.javaClass] = plugin
        }

        fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]
    }

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
