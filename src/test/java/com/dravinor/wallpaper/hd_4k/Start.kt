/*
 * Runs in order against one launched activity: optional fake installs and an optional ad render
 * come first, then one channel call. After waiting for the reply, it prints the reply, the started
 * activities, the last toast, the queued downloads and every file under filesDir. If a started
 * intent picked a live wallpaper, it then shows that engine. Finally it reads each current sticker
 * pack back through the content provider.
 */
package com.dravinor.wallpaper.hd_4k

import android.app.DownloadManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import app.sticker.StickerContentProvider
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.Gson
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The start (README): sends -Dcall with -Dargs on the channel as the Flutter UI would, prints what
 * came of it, then plays the host that the job goes on in.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    /**
     * Recurses into any extra that is itself an intent, so the intent wrapped in a chooser prints
     * in full.
     */
    private fun describe(intent: Intent): String = "${intent.action} " + intent.extras?.keySet()?.associateWith {
        @Suppress("DEPRECATION") val value = intent.extras!!.get(it)
        if (value is Intent) describe(value) else value
    }

    @Test
    fun start() {
        val activity = launch()
        // -Dinstalled takes comma-separated package names, such as com.whatsapp,com.whatsapp.w4b,
        // so the installed checks see those apps.
        System.getProperty("installed")?.split(",")?.forEach {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = it })
        }
        // -Dad names a factory key such as WallpaperNativeAdsSmall, and the ad's texts come from
        // -Dheadline, -Dbody and -Dcta. A view the layout lacks prints as null.
        System.getProperty("ad")?.let { id ->
            val plugin = activity.flutterEngine!!.plugins.get(GoogleMobileAdsPlugin::class.java) as GoogleMobileAdsPlugin
            val ad = NativeAd(System.getProperty("headline"), System.getProperty("body"), System.getProperty("cta"), NativeAd.Image(ColorDrawable(Color.BLUE)))
            val view = plugin.nativeAdFactories.getValue(id).createNativeAd(ad, null)
            listOf(view.headlineView, view.bodyView, view.callToActionView).forEach { println("ad view shows: " + (it as TextView?)?.text) }
        }
        val method = System.getProperty("call") ?: return
        val json = System.getProperty("args") ?: "{}"
        // -Dargs may be a file path or the JSON itself. String and null values pass through as
        // they are, and any other value is written back to JSON. A nested pack object therefore
        // reaches the channel as a string, the form addSticker takes.
        val arguments = Gson().fromJson(File(json).takeIf { it.isFile }?.readText() ?: json, Map::class.java)
            .entries.associate { (key, value) -> key.toString() to if (value == null || value is String) value else Gson().toJson(value) }
        val replies = activity.send(method, arguments)
        // For addSticker the wait also needs an activity to have been started. idleUntil gives up
        // after about 5 s, and the prints then show whatever arrived.
        idleUntil { replies.isNotEmpty() && (method != "addSticker" || shadowOf(activity).peekNextStartedActivity() != null) }
        println("reply: " + (replies.firstOrNull() ?: "none"))
        // nextStartedActivity returns null once none remain, which ends the sequence; started
        // keeps them in start order.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        started.forEach { println("started: " + describe(it)) }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        (0 until downloads.requestCount).map { shadowOf(downloads.getRequest(it.toLong())) }
            .forEach { println("download: ${it.uri} \"${it.title}\" to ${it.destination}") }
        activity.filesDir.walk().filter { it.isFile }.forEach { println("file: ${it.relativeTo(activity.filesDir)} (${it.length()} bytes)") }

        // The live wallpaper component comes from the first started intent that carries one, and
        // its class name picks which engine is shown.
        @Suppress("DEPRECATION")
        val wallpaper = started.firstNotNullOfOrNull { it.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT) }
        val holder = TestSurfaceHolder()
        if (wallpaper?.className == VideoLiveWallpaperService::class.java.name) {
            val player = showWallpaper(VideoLiveWallpaperService::class.java, holder).field<ExoPlayer>("player")
            println("video engine: ${player.currentMediaItem?.localConfiguration?.uri}, repeat mode ${player.repeatMode}, playing ${player.playWhenReady}")
        } else if (wallpaper?.className == GifWallpaperService::class.java.name) {
            val engine = showWallpaper(GifWallpaperService::class.java, holder)
            // The GIF loads asynchronously, so counting starts only once the drawable is set. Then
            // one second of idle looper time gives the frames printed.
            idleUntil { engine.field<GifDrawable?>("gifDrawable") != null }
            val frames = holder.frames
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val gif = engine.field<GifDrawable?>("gifDrawable")
            println("gif engine: ${gif?.intrinsicWidth}x${gif?.intrinsicHeight} GIF, ${holder.frames - frames} frames drawn in 1 s")
        }
        val resolver = activity.contentResolver
        for (pack in MainActivity.getStickerPacks()) {
            val base = "content://${StickerContentProvider.AUTHORITY}"
            val names = ArrayList<String>()
            // metadata gives the tray icon name and stickers gives each file name, and every name
            // collected here is opened below.
            for (path in listOf("metadata/${pack.identifier}", "stickers/${pack.identifier}")) {
                resolver.query(Uri.parse("$base/$path"), null, null, null, null)!!.use {
                    while (it.moveToNext()) {
                        val row = it.columnNames.associateWith { c -> it.getString(it.getColumnIndex(c)) }
                        println("WhatsApp reads $path: $row")
                        // A metadata row has sticker_pack_icon and a stickers row has
                        // sticker_file_name, so the elvis takes whichever the row has.
                        names.add(row["sticker_pack_icon"] ?: row.getValue("sticker_file_name"))
                    }
                }
            }
            for (name in names) {
                val bytes = resolver.openInputStream(Uri.parse("$base/stickers_asset/${pack.identifier}/$name"))!!.use { it.readBytes().size }
                println("WhatsApp opens $name: $bytes bytes")
            }
        }
    }
}
