package com.dravinor.wallpaper.hd_4k

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

import androidx.media3.exoplayer.ExoPlayer

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

import androidx.media3.common.MediaItem
import androidx.media3.common.Player

class VideoLiveWallpaperService : WallpaperService() {

    /**
     * Each engine gets its own player, released by that engine.
     */
    override fun onCreateEngine(): WallpaperService.Engine {
        val player: ExoPlayer = ExoPlayer.Builder(this).build()
        return VideoEngine(player)
    }

    companion object {
        /**
         * Only this service, when it is the current wallpaper, is cleared: the picker then starts it
         * again with the new path, and any other wallpaper stays if the user cancels.
         * The picker is started before clear() runs, and clear() does not wait for the user's
         * choice. An IOException from clear() is only logged.
         */
        public fun applyLiveWallpaper(context: Context) {
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            intent.putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(context, VideoLiveWallpaperService::class.java)
            )
            context.startActivity(intent)
            try {
                if (WallpaperManager.getInstance(context).wallpaperInfo?.serviceName == VideoLiveWallpaperService::class.java.name) {
                    WallpaperManager.getInstance(context).clear()
                }
            } catch (e: IOException) {

                e.printStackTrace()
            }
        }
    }

    inner class VideoEngine(private val player: ExoPlayer) : WallpaperService.Engine() {
        private var videoPath: String? = null

        /**
         * The path is read once, when the engine is created; saving a new path later does not
         * change a running engine. A failed read leaves videoPath null.
         */
        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)

            try {
                val fis = openFileInput("video_live_wallpaper_file_path.txt")
                val isr = InputStreamReader(fis, Charsets.UTF_8)
                val bufferedReader = BufferedReader(isr)
                videoPath = bufferedReader.use { it.readText() }
            } catch (e: Exception) {
            }
        }

        override fun onDestroy() {
            super.onDestroy()

            player.release()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            val path = videoPath ?: return

            player.setVideoSurface(holder.surface)
            player.setMediaItem(MediaItem.fromUri(Uri.parse(path)))
            player.prepare()
            player.setRepeatMode(Player.REPEAT_MODE_ALL)
            player.play()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)

            // stop() is skipped when the player is not playing; the surface is always let go, and
            // onDestroy releases the player, so a new surface plays again.
            if (player.isPlaying()) {
                player.stop()
            }

            player.clearVideoSurface()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            if (visible) {
                player.play()
            } else {
                player.pause()
            }
        }
    }
}
