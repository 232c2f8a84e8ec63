/*
 * Runs a live wallpaper that plays an animated GIF whose path is read from an app-private text
 * file. The engine reads the path when it is created, then loads the GIF through Glide on an IO
 * coroutine once the surface exists. A main-looper runnable then redraws the frame about every 16
 * ms. Visibility changes and surface destruction start or cancel that loop.
 */
package com.dravinor.wallpaper.hd_4k

import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GifWallpaperService : WallpaperService() {

    override fun onCreateEngine(): Engine {
        return GifWallpaperEngine()
    }

    inner class GifWallpaperEngine : Engine() {
        private var gifDrawable: GifDrawable? = null
        private var filePath: String? = null
        /**
         * Frames are drawn on the main looper, and gifDrawable is also set there via
         * Dispatchers.Main, so both touch it on one thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        private var visible = true

        private val frameCallback = object : Runnable {
            override fun run() {
                drawGif()
                if (visible) {
                    // The runnable reposts itself, so the loop continues until visible turns false
                    // or its callbacks are removed.
                    handler.postDelayed(this, 16)
                }
            }
        }

        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            super.onCreate(surfaceHolder)
            // Any read failure leaves filePath null, so onSurfaceCreated loads nothing.
            filePath = try { openFileInput("gif_live_wallpaper_file_path.txt").bufferedReader().use { it.readText() } } catch (e: Exception) { null }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            filePath?.let { loadGif(it) }
        }

        private fun loadGif(path: String) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // submit().get() blocks until the GIF is decoded, which is why it runs on the
                    // IO dispatcher.
                    val gif: GifDrawable = Glide.with(applicationContext).asGif().load(path).submit().get()
                    withContext(Dispatchers.Main) {
                        gifDrawable = gif
                        gifDrawable?.setLoopCount(GifDrawable.LOOP_FOREVER)
                        handler.post(frameCallback)
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        private fun drawGif() {
            val holder = surfaceHolder
            val canvas = holder.lockCanvas()
            if (canvas != null) {
                canvas.save()
                gifDrawable?.let { gif ->
                    val cw = canvas.width
                    val ch = canvas.height
                    val gw = gif.intrinsicWidth
                    val gh = gif.intrinsicHeight
                    // The larger ratio fills the canvas and crops the overflow. For example, a
                    // 1080x1920 canvas and a 480x270 GIF give max(2.25, 7.11) = 7.11. The scaled
                    // width of about 3413 is then shifted by (1080-3413)/2 ≈ -1166 to centre it.
                    val scale = Math.max(cw.toFloat() / gw, ch.toFloat() / gh)
                    canvas.translate((cw - gw * scale) / 2f, (ch - gh * scale) / 2f)
                    canvas.scale(scale, scale)
                    gif.setBounds(0, 0, gw, gh)
                    gif.draw(canvas)
                    gif.start()
                }
                canvas.restore()
                holder.unlockCanvasAndPost(canvas)
            }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            // Posting restarts the draw loop, and removal cancels any pending frame.
            if (visible) handler.post(frameCallback) else handler.removeCallbacks(frameCallback)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            // Cancels queued frames so none are drawn after the surface is gone.
            handler.removeCallbacks(frameCallback)
            gifDrawable?.stop()
        }
    }
}
