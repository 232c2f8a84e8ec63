/*
 * Robolectric tests that drive MainActivity through its setVideoWallpaper and setGifWallpaper
 * calls, then check three things in order. First, the chosen path is written to a text file in
 * filesDir. Second, the next started activity is the live wallpaper picker naming the matching
 * service. Third, that service's engine, shown on a TestSurfaceHolder, plays the video or draws
 * GIF frames only while visible.
 */
package com.dravinor.wallpaper.hd_4k

import android.app.WallpaperManager
import android.content.ComponentName
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {

    /**
     * Glide keeps a process-wide instance, so it is torn down after each test to stop one test's
     * Glide state from reaching the next.
     */
    @After
    fun tearDown() = Glide.tearDown()

    /**
     * Returns null when no activity was started; otherwise the started intent must carry the
     * change-live-wallpaper action, and its component extra is returned.
     */
    private fun pickerComponent(activity: MainActivity): ComponentName? {
        val intent = shadowOf(activity).nextStartedActivity ?: return null
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        // The single-argument getParcelableExtra is deprecated from API 33 but still returns the
        // extra.
        @Suppress("DEPRECATION")
        return intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)
    }

    @Test
    fun videoWallpaperIsSavedPickedAndPlayedLooping() {
        val activity = launch()
        // A null path must be answered with a reply list holding just false, and no picker may be
        // started.
        assertEquals(listOf(false), activity.send("setVideoWallpaper", mapOf("videoPath" to null)))
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.send("setVideoWallpaper", mapOf("videoPath" to "/sdcard/clip.mp4"))
        assertEquals("/sdcard/clip.mp4", File(activity.filesDir, "video_live_wallpaper_file_path.txt").readText())
        assertEquals(VideoLiveWallpaperService::class.java.name, pickerComponent(activity)?.className)

        val holder = TestSurfaceHolder()
        val engine = showWallpaper(VideoLiveWallpaperService::class.java, holder)
        val player = engine.field<ExoPlayer>("player")
        assertEquals("/sdcard/clip.mp4", player.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        assertTrue(player.playWhenReady)
        // Hiding the wallpaper pauses playback by clearing playWhenReady.
        engine.onVisibilityChanged(false)
        assertFalse(player.playWhenReady)
        // Destroying and recreating the surface must keep the same player, unreleased and still
        // holding the same clip.
        engine.onSurfaceDestroyed(holder)
        engine.onSurfaceCreated(holder)
        assertFalse(player.isReleased)
        assertEquals("/sdcard/clip.mp4", player.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun videoEngineWithoutASavedPathPlaysNothing() {
        val engine = showWallpaper(VideoLiveWallpaperService::class.java, TestSurfaceHolder())
        // With no saved path file, the engine's player is created but gets no media item.
        assertNull(engine.field<ExoPlayer>("player").currentMediaItem)
    }

    @Test
    fun gifWallpaperIsSavedPickedAndDrawnWhileVisible() {
        val activity = launch()
        val gif = File(activity.cacheDir, "small.gif")
        ImageIO.write(BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "gif", gif)
        activity.send("setGifWallpaper", mapOf("videoPath" to gif.path))
        assertEquals(gif.path, File(activity.filesDir, "gif_live_wallpaper_file_path.txt").readText())
        assertEquals(GifWallpaperService::class.java.name, pickerComponent(activity)?.className)

        val holder = TestSurfaceHolder()
        val engine = showWallpaper(GifWallpaperService::class.java, holder)
        // Glide decodes off the test thread, so the looper is idled until the engine's gifDrawable
        // field is set.
        assertTrue(idleUntil { engine.field<GifDrawable?>("gifDrawable") != null })
        assertEquals(4, engine.field<GifDrawable>("gifDrawable").intrinsicWidth)
        val looper = shadowOf(Looper.getMainLooper())
        val first = holder.frames
        looper.idleFor(Duration.ofMillis(160))
        // At least 9 new frames in 160 ms means frames are drawn on average no more than about
        // 17.8 ms apart.
        assertTrue(holder.frames >= first + 9)

        engine.onVisibilityChanged(false)
        val hidden = holder.frames
        looper.idleFor(Duration.ofMillis(160))
        // Once hidden, 160 ms of idling must not draw a single frame.
        assertEquals(hidden, holder.frames)
    }
}
