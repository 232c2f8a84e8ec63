/*
 * Hosts the Flutter UI and answers its calls on a single method channel. The calls cover setting a
 * video or GIF live wallpaper, queueing a video download, reporting whether WhatsApp or WhatsApp
 * Business is present, and turning a JSON sticker pack into image files that are handed to
 * WhatsApp. Wallpaper calls write the chosen path to a private file and then open the system live
 * wallpaper picker for the matching service. A sticker call parses the pack and fetches the tray
 * icon and every sticker through Glide, saving them under filesDir/stickers_asset. It replies
 * "endSticker" and launches the add intent once every sticker has been handled, or at once when
 * the first sticker file already exists. Native ad factories are registered with the ads plugin
 * when the engine is configured and removed on cleanup.
 */
package com.dravinor.wallpaper.hd_4k

import android.app.DownloadManager
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.PersistableBundle
import android.util.Log
import android.widget.Toast

import app.sticker.ImageSaver
import app.sticker.LargeAdViewFactory
import app.sticker.MediumAdViewFactory
import app.sticker.SmallAdViewFactory
import app.sticker.StickerPack

import com.bumptech.glide.Glide

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

import java.io.File
import java.io.IOException
import java.util.Calendar

import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.request.target.Target

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

import com.google.gson.Gson

class MainActivity : FlutterActivity() {

    /**
     * Shared by every instance: handleMethodCall runs each channel call against the activity
     * passed in, and stickerPacks holds the last parsed pack.
     */
    companion object {
        private val logTag = "=MainActivity"

        /**
         * Empty until loadStickerPack first parses a pack without throwing, then replaced with a
         * one-element list each time; getStickerPacks hands out this list.
         */
        private var stickerPacks: List<StickerPack> = emptyList()
        fun getStickerPacks(): List<StickerPack> {
            return stickerPacks
        }

        /**
         * Matches on the method name, and each branch replies through result either directly or
         * through the method it calls.
         */
        private fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // The argument may be null here, and setVideoWallpaper replies false in that case.
            if (call.method == "setVideoWallpaper") {
                activity.setVideoWallpaper(call.argument("videoPath"), result)

            } else if (call.method == "downloadVideo") {
                // A missing argument becomes "", which fails the "http" prefix check in
                // downloadVideo, so the reply is false.
                activity.downloadVideo(call.argument("videoPath") ?: "", result)

            } else if (call.method == "addSticker") {
                // Stored before loading so the parse-failure path can reply "endSticker" through
                // it.
                activity.pendingResult = result
                activity.loadStickerPack(call.argument("stickerPack") ?: "", result)

            } else if (call.method == "checkWhatsAppInstalled") {
                // Either app counts, so the reply is true when at least one of the two is found.
                val installed = WhatsAppChecker.isWhatsAppInstalled(activity.packageManager)
                val installedBusiness = WhatsAppChecker.isWhatsAppBusinessInstalled(activity.packageManager)
                if (installed || installedBusiness ) {
                    result.success(true)

                } else {
                    result.success(false)
                }
            } else if (call.method == "setGifWallpaper") {
                activity.setGifWallpaper(call.argument("videoPath"), result)
            }
        }
    }

    /**
     * Must match the channel name used on the Dart side, or calls from Flutter never reach this
     * handler.
     */
    private val channelName = "wallpaper.hd_4k/video"
    /**
     * Passed to startActivityForResult for both the direct and the chooser launch, and checked in
     * onActivityResult to pick out their outcome.
     */
    private val stickerRequestCode = 10029
    private val altRequestCode = 10030
    /**
     * Set on every "addSticker" call and read only when loadStickerPack fails; a newer call
     * overwrites the older result.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Read and written only through getStickerImageCount and setStickerImageCount;
     * prepareStickerImages counts with its own local variable of the same name.
     */
    private var stickerImageCount = 0
    /**
     * Sticker asset root, set by prepareStickerImages before loadTrayIcon runs.
     * StickerImageListener reads it through the activity, so reading it before any sticker call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var path: String

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The plugin is added before super.configureFlutterEngine and the factories after it; each
        // factory ID must match the factoryId the Dart ad code asks for.
        flutterEngine.plugins.add(GoogleMobileAdsPlugin())

        super.configureFlutterEngine(flutterEngine)

        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine, "WallpaperNativeAdsLarge", LargeAdViewFactory(
                layoutInflater
            )
        )

        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine,
            "WallpaperNativeAdsMedium",
            MediumAdViewFactory(layoutInflater)
        )

        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine,
            "WallpaperNativeAdsSmall",
            SmallAdViewFactory(layoutInflater)
        )
        // The handler passes this activity into the companion dispatcher, so each call acts on the
        // activity whose engine received it.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result -> handleMethodCall(this, call, result) }
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    /**
     * Removes the same three factory IDs that configureFlutterEngine registered.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "WallpaperNativeAdsLarge")
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "WallpaperNativeAdsMedium")
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "WallpaperNativeAdsSmall")
    }

    /**
     * Gson fills a StickerPack from the JSON. A parse error, or any exception thrown while
     * starting the image work, sends "endSticker" through pendingResult and leaves stickerPacks
     * unchanged; an empty sticker list is one such case, because get(0) throws.
     */
    private fun loadStickerPack(stickerData: String, result: MethodChannel.Result) {
        try {
            val stickerPack = Gson().fromJson(stickerData, StickerPack::class.java)
            prepareStickerImages(stickerPack, result)
            // Assigned only after prepareStickerImages returns, while the downloads it started may
            // still be running.
            stickerPacks = listOf(stickerPack)
        } catch (e: Exception) {
            pendingResult?.success("endSticker")
        }
    }

    /**
     * Chooses the launch from the two checks on the pack identifier: both false opens a chooser,
     * exactly one false starts the intent directly, and both true only shows the update prompt. A
     * null identifier makes the !! throw, which lands in the catch and shows the same prompt.
     */
    private fun tryAddToWhatsApp(identifier: String?, stickerPackName: String?, stickerPack: StickerPack?) {
        try {
            val installedWhatsApp = WhatsAppChecker.checkWhatsApp(this, identifier!!)
            val installedWhatsBusiness = WhatsAppChecker.checkWhatsAppBusiness(this, identifier)

            if (!installedWhatsApp && !installedWhatsBusiness) {
                launchChooser(stickerPack)
                return
            }
            if (!installedWhatsApp) {
                launchWhatsApp(stickerPack)
                return
            }
            if (!installedWhatsBusiness) {
                launchWhatsApp(stickerPack)
                return
            }
            Toast.makeText(this, R.string.add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e("Quinn", "error adding sticker pack to WhatsApp", e)
            Toast.makeText(this, R.string.add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called once per sticker call: either right away when the first sticker file is already
     * saved, or from the Glide callback that brings the handled count up to the pack size.
     */
    private fun addStickerPackToWhatsApp(stickerPack: StickerPack?, result: MethodChannel.Result) {
        // The pack's own call gets "endSticker" before the pack is handed off, whatever the
        // outcome of the hand-off.
        result.success("endSticker")
        tryAddToWhatsApp(stickerPack!!.identifier, stickerPack.name, stickerPack)
    }

    /**
     * The intent names only an action and sets no target package, so the system resolves it by
     * that action; the pack travels as its identifier and name plus a fixed authority string.
     */
    private fun createWhatsAppIntent(stickerPack: StickerPack?): Intent {
        val intent = Intent()
        intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
        intent.putExtra("sticker_pack_id", stickerPack?.identifier)
        intent.putExtra("sticker_pack_authority", "com.dravinor.wallpaper.hd_4k.provider.StickerContentProvider")
        intent.putExtra("sticker_pack_name", stickerPack?.name)
        return intent
    }

    /**
     * Only an "http" prefix is checked, so both http and https URLs pass. A true reply means the
     * request was queued with DownloadManager, not that the file arrived.
     */
    private fun downloadVideo(videoPath: String, result: MethodChannel.Result) {
        if (!videoPath.startsWith("http")) {
            result.success(false)
            return
        }

        var destination = "AnimeWallpapers/"
        // Named after the current epoch milliseconds, so a time of 1234567 ms gives
        // AnimeWallpapers/1234567.mp4 under the public Downloads directory; two calls in the same
        // millisecond get the same name.
        var fileName = "${Calendar.getInstance().timeInMillis}.mp4"
        val uri = Uri.parse(videoPath)
        destination += fileName

        // Allowed over Wi-Fi and mobile data, including metered networks, but not while roaming.
        val request = DownloadManager.Request(uri)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .setTitle("Anime Wallpaper")
            .setDescription("Downloading")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destination)

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
        result.success(true)
    }

    /**
     * Sets the asset root and starts the tray icon load, then treats the first sticker's saved
     * file as the marker for the whole pack. If that file exists, nothing is downloaded and the
     * pack is handed off at once; otherwise every sticker is fetched, and the hand-off waits for
     * one callback per sticker.
     */
    private fun prepareStickerImages(stickerPack: StickerPack?, result: MethodChannel.Result) {
        // Counts finished sticker loads, failed or not, and is captured by every listener created
        // below.
        var stickerImageCount = 0
        path = filesDir.path + "/stickers_asset"
        loadTrayIcon(stickerPack)
        val fileName = path + "/" + stickerPack?.identifier + "/" + stickerPack?.stickers?.get(0)?.buildImageFileName(stickerPack?.imageFile ?: "")
        if (!File(fileName).exists()) {
            val stickerList = stickerPack?.stickers ?: emptyList()
            for (sticker in stickerList) {
                val stickerImageUrl = sticker.buildImageUrl(stickerPack?.imageFile ?: "").also {
                    Log.d("Quinn", "getStickerImage URL $it")
                }

                // Each request asks for a 512 by 512 override size and is submitted without a
                // view, so only the listener acts on the result.
                Glide
                    .with(this)
                    .asBitmap()
                    .apply(RequestOptions().override(512, 512))
                    .load(stickerImageUrl)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            error: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // A failed sticker still counts. With 3 stickers where the second
                            // fails, the third callback still brings the count to 3 and hands the
                            // pack off.
                            stickerImageCount += 1
                            if (stickerImageCount >= (stickerPack?.stickers?.size ?: 0)) {
                                addStickerPackToWhatsApp(stickerPack, result)
                            }
                            return false
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            model: Any,
                            target: Target<Bitmap>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Centers the bitmap on a transparent 512 by 512 canvas using integer
                            // halves. A 512 by 300 bitmap is offset by (0, 106), and a bitmap
                            // larger than the canvas is cropped equally on both sides.
                            val resized = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
                            val matrix = Matrix()
                            val canvas = Canvas(resized)
                            canvas.drawColor(Color.TRANSPARENT)
                            matrix.postTranslate((canvas.width / 2 - resource.width / 2).toFloat(), (canvas.height / 2 - resource.height / 2).toFloat())
                            canvas.drawBitmap(resource, matrix, null)
                            // Passes the sticker's own file name, the pack identifier and the
                            // asset root to the WebP saver.
                            ImageSaver.saveWebp(
                                resized,
                                sticker.buildImageFileName(stickerPack?.imageFile ?: "") ?: "",
                                stickerPack?.identifier ?: "",
                                path
                            )
                            stickerImageCount += 1
                            if (stickerImageCount >= (stickerPack?.stickers?.size ?: 0)) {
                                addStickerPackToWhatsApp(stickerPack, result)
                            }
                            // Returning true marks the resource as handled, so Glide does not also
                            // notify the submitted target.
                            return true
                        }
                    })
                    .submit()
            }
        } else {
            addStickerPackToWhatsApp(stickerPack, result)

        }
    }

    /**
     * Loads the first sticker's image as the tray icon, with no size override.
     * StickerImageListener saves it, and the sticker hand-off does not wait for it.
     */
    private fun loadTrayIcon(stickerPack: StickerPack?) {
        var stickers = stickerPack?.stickers
        val trayImage = stickers?.get(0)?.buildImageUrl(stickerPack?.imageFile ?: "")

        Glide
            .with(this)
            .asBitmap()
            .load(trayImage)
            .listener(StickerImageListener(stickerPack, this))
            .submit()
    }

    /**
     * Wraps the intent in a system chooser; if nothing can start it, the update prompt is shown
     * instead.
     */
    private fun launchChooser(stickerPack: StickerPack?) {
        val intent = createWhatsAppIntent(stickerPack)
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.add_to_whatsapp)), stickerRequestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show()
        }
    }

    private fun launchWhatsApp(stickerPack: StickerPack?) {
        val intent = createWhatsAppIntent(stickerPack)
        try {
            startActivityForResult(intent, stickerRequestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show()
        }
    }

    private fun setGifWallpaper(file: String?, result: MethodChannel.Result) {
        if (file == null) {
            result.success(false)
        } else {
            try {
                // The path is written to disk before the picker opens; an IOException at any step
                // here replies false.
                val fos = openFileOutput("gif_live_wallpaper_file_path.txt", Context.MODE_PRIVATE)
                fos.write(file.toByteArray())
                fos.close()
                val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                intent.putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    ComponentName(this, GifWallpaperService::class.java)
                )
                startActivity(intent)
                // startActivity returns without waiting for the user's choice, so the current
                // wallpaper, when it is this service, is cleared as the picker opens: the picker then
                // starts it again with the new path, and any other wallpaper stays if the user cancels.
                if (WallpaperManager.getInstance(getContext()).wallpaperInfo?.serviceName == GifWallpaperService::class.java.name) {
                    WallpaperManager.getInstance(getContext()).clear()
                }
                result.success(true)
            } catch (e: IOException) {

                e.printStackTrace()
                result.success(false)
            }
        }
    }

    /**
     * Unlike setGifWallpaper, a failed write is only logged, and the picker still opens with a
     * true reply. The file name matches the one VideoLiveWallpaperService's engine reads in
     * onCreate.
     */
    private fun setVideoWallpaper(videoPath: String?, result: MethodChannel.Result) {
        if (videoPath == null) {
            result.success(false)
        } else {
            try {
                val fos = openFileOutput("video_live_wallpaper_file_path.txt", Context.MODE_PRIVATE)
                fos.write(videoPath.toByteArray())
                fos.close()
            } catch (e: IOException) {

                e.printStackTrace()
            }
            VideoLiveWallpaperService.applyLiveWallpaper(this)
            result.success(true)
        }
    }

    /**
     * Shows a message only for a cancelled sticker request. A "validation_error" extra gives the
     * validation toast, no data gives the generic toast, and data without that extra shows
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == stickerRequestCode && resultCode == RESULT_CANCELED) {
            if (data != null) {
                if (data.getStringExtra("validation_error") != null) {
                    Toast.makeText(this, "Error.Validation failed Sticker pack not added", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this, "Error. Sticker pack not added", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun getStickerImageCount(): Int {
        return stickerImageCount
    }

    fun setStickerImageCount(count: Int) {
        stickerImageCount = count
    }

    /**
     * Centers the loaded tray bitmap on a transparent 96 by 96 canvas and saves it as PNG under
     * the pack's tray image file name, below the activity's path. A 512 by 512 source is offset by
     * (-208, -208), so only its middle 96 by 96 square is kept.
     */
    class StickerImageListener(private val stickerPack: StickerPack?, private val activity: MainActivity) : RequestListener<Bitmap> {

        override fun onLoadFailed(error: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
            return false
        }

        override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            val newBit = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
            val matrix = Matrix()
            val canvas = Canvas(newBit)
            canvas.drawColor(Color.TRANSPARENT)
            matrix.postTranslate((canvas.width / 2 - resource.width / 2).toFloat(), (canvas.height / 2 - resource.height / 2).toFloat())
            canvas.drawBitmap(resource, matrix, null)
            ImageSaver.savePng(newBit, stickerPack?.trayImageFile ?: "", stickerPack?.identifier ?: "", activity.path)
            // Returning false, here and in onLoadFailed, lets Glide also pass the result on to the
            // submitted target.
            return false
        }
    }
}
