/*
 * Records user consent as granted in AppLovin's privacy settings whenever the application process
 * starts.
 */
package com.dravinor.wallpaper.hd_4k

import android.app.Application

import com.applovin.sdk.AppLovinPrivacySettings

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        AppLovinPrivacySettings.setHasUserConsent(true, this)
    }
}
