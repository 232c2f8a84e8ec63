/*
 * Checks under Robolectric that launching MainActivity registers three native ad factories with
 * the mobile ads plugin. It also checks that the large factory binds every asset of a sample ad,
 * that the small one leaves the body out, and that the app has reported user consent to AppLovin.
 */
package com.dravinor.wallpaper.hd_4k

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import android.widget.TextView
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val icon = ColorDrawable(Color.RED)
    /**
     * Every text of this one ad differs from the others, so each assertion shows which view got
     * which asset.
     */
    private val ad = NativeAd("Wallpapers", "Fresh every day", "Install", NativeAd.Image(icon))

    private fun factories(activity: MainActivity) =
        (activity.flutterEngine!!.plugins.get(GoogleMobileAdsPlugin::class.java) as GoogleMobileAdsPlugin).nativeAdFactories

    private fun text(view: Any?) = (view as TextView).text.toString()

    @Test
    fun launchRegistersTheThreeFactoriesAndLargeBindsEveryAsset() {
        val factories = factories(launch())
        assertEquals(setOf("WallpaperNativeAdsLarge", "WallpaperNativeAdsMedium", "WallpaperNativeAdsSmall"), factories.keys)

        val view = factories.getValue("WallpaperNativeAdsLarge").createNativeAd(ad, null)
        assertEquals("Wallpapers", text(view.headlineView))
        assertEquals("Fresh every day", text(view.bodyView))
        assertEquals("Install", text(view.callToActionView))
        // assertSame rather than equals: the view must hold the ad's own drawable object.
        assertSame(icon, (view.iconView as ImageView).drawable)
        assertSame(ad, view.nativeAd)
    }

    @Test
    fun smallAdShowsHeadlineAndCallToActionWithoutBody() {
        val view = factories(launch()).getValue("WallpaperNativeAdsSmall").createNativeAd(ad, null)
        assertEquals("Wallpapers", text(view.headlineView))
        assertEquals("Install", text(view.callToActionView))
        // findViewById finds no ad_body in the small layout, so the factory leaves bodyView null.
        assertNull(view.bodyView)
    }

    @Test
    fun applicationStartReportsConsentToAppLovin() {
        assertTrue(AppLovinPrivacySettings.hasUserConsent(RuntimeEnvironment.getApplication()))
    }
}
