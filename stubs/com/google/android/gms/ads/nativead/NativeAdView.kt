// Stand-in for the Google Mobile Ads SDK's NativeAdView: a FrameLayout told which child shows
// which asset of the ad it is given.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var nativeAd: NativeAd? = null
}
