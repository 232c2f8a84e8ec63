/*
 * Binds native ads into the medium layout through the shared factory.
 */
package app.sticker

import android.view.LayoutInflater
import com.dravinor.wallpaper.hd_4k.R

class MediumAdViewFactory(layoutInflater: LayoutInflater) : NativeAdViewFactory(layoutInflater, R.layout.native_ad_medium)
