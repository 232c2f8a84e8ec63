/*
 * Checks downloadVideo against the download manager. A file URL adds no request, while a web URL
 * becomes one request titled Anime Wallpaper and saved as a numbered mp4 under
 * Download/AnimeWallpapers.
 */
package com.dravinor.wallpaper.hd_4k

import android.app.DownloadManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    @Test
    fun httpUrlIsEnqueuedIntoDownloadAnimeWallpapers() {
        val activity = launch()
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        activity.send("downloadVideo", mapOf("videoPath" to "file:///sdcard/clip.mp4"))
        assertEquals(0, downloads.requestCount)

        activity.send("downloadVideo", mapOf("videoPath" to "https://example.com/clip.mp4"))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://example.com/clip.mp4", request.uri.toString())
        assertEquals("Anime Wallpaper", request.title)
        val destination = request.destination.path!!
        // The path must end in Download/AnimeWallpapers/<digits>.mp4 after a non-slash character,
        // and Download may appear only once. A doubled folder or an empty parent therefore fails.
        assertTrue(destination, Regex(".*[^/]/Download/AnimeWallpapers/\\d+\\.mp4").matches(destination))
        assertEquals(1, Regex("/Download/").findAll(destination).count())
    }
}
