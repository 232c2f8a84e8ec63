/*
 * Answers two questions for each of the two WhatsApp package names. Whether the app is installed
 * is asked of the package manager. Whether it already has a pack is asked of that app's own
 * whitelist-check provider, passing this app's provider authority and the pack identifier. Each
 * public method only fixes the package name and hands off to one of two private helpers.
 */
package com.dravinor.wallpaper.hd_4k

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import app.sticker.StickerContentProvider

/**
 * Tells whether WhatsApp and WhatsApp Business are installed, and whether either already has a
 * sticker pack, as its whitelist-check provider answers.
 */
object WhatsAppChecker {
    private const val whatsApp = "com.whatsapp"
    private const val whatsAppBusiness = "com.whatsapp.w4b"

    fun isWhatsAppInstalled(packageManager: PackageManager) = isInstalled(packageManager, whatsApp)

    fun isWhatsAppBusinessInstalled(packageManager: PackageManager) = isInstalled(packageManager, whatsAppBusiness)

    fun checkWhatsApp(context: Context, identifier: String) = isWhitelisted(context, whatsApp, identifier)

    fun checkWhatsAppBusiness(context: Context, identifier: String) = isWhitelisted(context, whatsAppBusiness, identifier)

    private fun isInstalled(packageManager: PackageManager, packageName: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that is turned into false.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** No app, no provider or no answer counts as not added. */
    private fun isWhitelisted(context: Context, packageName: String, identifier: String): Boolean {
        val uri = Uri.Builder().scheme("content")
            .authority("$packageName.provider.sticker_whitelist_check")
            .appendPath("is_whitelisted")
            .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
            .appendQueryParameter("identifier", identifier)
            .build()
        return try {
            context.contentResolver.query(uri, null, null, null, null)?.use {
                // Only a first row whose result column holds 1 counts. An empty cursor gives
                // false, and a missing column throws, which the catch also turns into false.
                it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow("result")) == 1
            } ?: false
        } catch (e: Exception) {
            false
        }
    }
}
