// Stand-in for the Google Mobile Ads SDK's NativeAd: the assets of a loaded ad.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable

class NativeAd(val headline: String?, val body: String?, val callToAction: String?, val icon: Image?) {
    class Image(val drawable: Drawable?)
}
