// Stand-in for the Google Mobile Ads Flutter plugin: it keeps the native ad factories registered
// for an engine; loading and showing ads is the ads SDK's and is not done here.
package io.flutter.plugins.googlemobileads

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin

class GoogleMobileAdsPlugin : FlutterPlugin {
    val nativeAdFactories = HashMap<String, NativeAdFactory>()

    fun interface NativeAdFactory {
        fun createNativeAd(nativeAd: NativeAd, customOptions: Map<String, Any>?): NativeAdView
    }

    companion object {
        private fun pluginOf(engine: FlutterEngine) =
            engine.plugins.get(GoogleMobileAdsPlugin::class.java) as GoogleMobileAdsPlugin?

        /** Returns false when the plugin was not added to [engine]. */
        fun registerNativeAdFactory(engine: FlutterEngine, factoryId: String, factory: NativeAdFactory): Boolean {
            val plugin = pluginOf(engine) ?: return false
            plugin.nativeAdFactories[factoryId] = factory
            return true
        }

        fun unregisterNativeAdFactory(engine: FlutterEngine, factoryId: String): NativeAdFactory? =
            pluginOf(engine)?.nativeAdFactories?.remove(factoryId)
    }
}
