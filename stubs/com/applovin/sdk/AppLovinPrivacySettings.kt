// Stand-in for the AppLovin SDK's privacy settings: the consent flag is kept in the app's shared
// preferences, where the SDK would read it.
package com.applovin.sdk

import android.content.Context

object AppLovinPrivacySettings {
    private fun preferences(context: Context) =
        context.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE)

    fun setHasUserConsent(consent: Boolean, context: Context) {
        preferences(context).edit().putBoolean("has_user_consent", consent).apply()
    }

    fun hasUserConsent(context: Context): Boolean = preferences(context).getBoolean("has_user_consent", false)
}
