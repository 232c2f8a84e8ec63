/*
 * Binds native ads into the small layout, which has no body view.
 */
package app.sticker

import android.view.LayoutInflater
import com.dravinor.wallpaper.hd_4k.R

class SmallAdViewFactory(layoutInflater: LayoutInflater) : NativeAdViewFactory(layoutInflater, R.layout.native_ad_small)
