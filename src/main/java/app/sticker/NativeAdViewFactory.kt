package app.sticker

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dravinor.wallpaper.hd_4k.R
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * The binding the three native ad factories share: inflates [layout], whose root is a NativeAdView,
 * and puts the ad's texts and icon on the views it has. A layout without a body view shows none.
 */
open class NativeAdViewFactory(private val layoutInflater: LayoutInflater, private val layout: Int) :
    GoogleMobileAdsPlugin.NativeAdFactory {

    override fun createNativeAd(nativeAd: NativeAd, customOptions: Map<String, Any>?): NativeAdView {
        val adView = layoutInflater.inflate(layout, null) as NativeAdView
        adView.headlineView = adView.findViewById<TextView>(R.id.ad_headline)?.apply { text = nativeAd.headline }
        adView.bodyView = adView.findViewById<TextView>(R.id.ad_body)?.apply { text = nativeAd.body }
        adView.callToActionView = adView.findViewById<Button>(R.id.ad_call_to_action)?.apply { text = nativeAd.callToAction }
        adView.iconView = adView.findViewById<ImageView>(R.id.ad_icon)?.apply { setImageDrawable(nativeAd.icon?.drawable) }
        adView.nativeAd = nativeAd
        return adView
    }
}
