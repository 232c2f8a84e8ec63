/*
 * Tests adding a sticker pack under Robolectric. A pack of two generated images is sent over the
 * channel. The tests check the saved files and their sizes, the intent that hands the pack over,
 * and single replies for overlapping and malformed requests. They also cover the installed check,
 * the toasts after a cancelled result, and what the content provider serves back.
 * WhitelistProvider is registered only by the test that needs an app reporting the pack as added.
 */
package com.dravinor.wallpaper.hd_4k

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import app.sticker.StickerContentProvider
import com.bumptech.glide.Glide
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO

/** Plays WhatsApp's whitelist-check provider, reporting the pack added. */
class WhitelistProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query answers one row with result 1, which WhatsAppChecker reads as the pack already
     * added.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf("result")).apply { addRow(arrayOf(1)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class StickerTest {
    private val authority = "content://" + StickerContentProvider.AUTHORITY

    /**
     * Glide keeps a process-wide instance, and tearing it down after each test keeps one test's
     * loads and caches out of the next.
     */
    @After
    fun tearDown() = Glide.tearDown()

    /** A pack of two stickers whose images are files of [activity]'s cache. */
    private fun packJson(activity: Activity): String {
        val folder = File(activity.cacheDir, "images").apply { mkdirs() }
        // A 300x200 image and a 600x600 one show that both a non-square and a larger image end up
        // 512x512.
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB), "png", File(folder, "01.png"))
        ImageIO.write(BufferedImage(600, 600, BufferedImage.TYPE_INT_ARGB), "png", File(folder, "02.png"))
        // imageFile ends in a slash because buildImageUrl appends the image name directly, so
        // folder/ plus 01.png gives the file's path.
        return """{"identifier":"pack1","name":"Cats","publisher":"Me","trayImageFile":"tray.png","imageFile":"${folder.path}/",
            "stickers":[{"image":"01.png","emojis":["a","b"]},{"image":"02.png","emojis":["c"]}]}"""
    }

    /** Adds the pack and waits for its files and for the intent that hands it to WhatsApp. */
    private fun addPack(activity: MainActivity): List<Any?> {
        val replies = activity.send("addSticker", mapOf("stickerPack" to packJson(activity)))
        val tray = File(activity.filesDir, "stickers_asset/pack1/tray.png")
        // The tray file is the sign that saving ran. If the reply, the tray or the chooser is
        // missing after about 5 s, assertTrue fails the test.
        assertTrue(idleUntil {
            replies.isNotEmpty() && tray.exists() && shadowOf(activity).peekNextStartedActivityForResult() != null
        })
        return replies
    }

    /**
     * Returns [width, height] of the decoded image.
     */
    private fun size(file: File) = BitmapFactory.decodeFile(file.path).let { listOf(it.width, it.height) }

    @Test
    fun addStickerSavesThePackAndOffersItThroughAChooser() {
        val activity = launch()
        assertEquals(listOf("endSticker"), addPack(activity))
        val folder = File(activity.filesDir, "stickers_asset/pack1")
        // The tray must be 96x96 and each sticker 512x512, saved under the .webp names from
        // buildImageFileName.
        assertEquals(listOf(96, 96), size(File(folder, "tray.png")))
        assertEquals(listOf(512, 512), size(File(folder, "01.webp")))
        assertEquals(listOf(512, 512), size(File(folder, "02.webp")))

        val started = shadowOf(activity).nextStartedActivityForResult
        // The hand-off is started for a result with request code 10029, and its chooser wraps the
        // ENABLE_STICKER_PACK intent as EXTRA_INTENT.
        assertEquals(10029, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        @Suppress("DEPRECATION")
        val intent = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.action)
        assertEquals("pack1", intent.getStringExtra("sticker_pack_id"))
        assertEquals(StickerContentProvider.AUTHORITY, intent.getStringExtra("sticker_pack_authority"))
        assertEquals("Cats", intent.getStringExtra("sticker_pack_name"))
    }

    @Test
    fun whatsAppThatHasThePackLeavesTheIntentDirectForTheOther() {
        val activity = launch()
        // With this provider under com.whatsapp's whitelist authority, checkWhatsApp reports the
        // pack as added. The intent started is then ENABLE_STICKER_PACK itself, not a chooser.
        Robolectric.buildContentProvider(WhitelistProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.whatsapp.provider.sticker_whitelist_check" })
        addPack(activity)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", started.intent.action)
    }

    @Test
    fun aPackAddedWhileAnotherLoadsGetsItsOwnSingleReply() {
        val activity = launch()
        val first = activity.send("addSticker", mapOf("stickerPack" to packJson(activity)))
        // The second call goes out before the first has finished loading, and each must still get
        // exactly one endSticker of its own.
        val second = activity.send("addSticker", mapOf("stickerPack" to packJson(activity)))
        assertTrue(idleUntil { first.isNotEmpty() && second.isNotEmpty() })
        assertEquals(listOf("endSticker"), first)
        assertEquals(listOf("endSticker"), second)
    }

    @Test
    fun badPacksReplyEndStickerAndStartNothing() {
        val activity = launch()
        // Both malformed JSON and a pack with no stickers get endSticker at once, with no idling,
        // and start no activity.
        assertEquals(listOf("endSticker"), activity.send("addSticker", mapOf("stickerPack" to "{not json")))
        assertEquals(listOf("endSticker"), activity.send("addSticker", mapOf("stickerPack" to """{"identifier":"x","stickers":[]}""")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun checkWhatsAppInstalledSeesEitherApp() {
        val activity = launch()
        // With neither app installed the answer is false, and installing only com.whatsapp.w4b
        // turns it true.
        assertEquals(listOf(false), activity.send("checkWhatsAppInstalled", null))
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp.w4b" })
        assertEquals(listOf(true), activity.send("checkWhatsAppInstalled", null))
    }

    @Test
    fun cancelledAddShowsWhyItFailed() {
        val activity = launch()
        addPack(activity)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // A cancelled result carrying validation_error shows the validation message, while one
        // with no data shows the plain message.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, Intent().putExtra("validation_error", "bad tray"))
        assertEquals("Error.Validation failed Sticker pack not added", ShadowToast.getTextOfLatestToast())
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals("Error. Sticker pack not added", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun providerServesTheAddedPackToWhatsApp() {
        val activity = launch()
        addPack(activity)
        val resolver = activity.contentResolver
        resolver.query(Uri.parse("$authority/metadata/pack1"), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Cats", it.getString(it.getColumnIndexOrThrow("sticker_pack_name")))
            assertEquals("tray.png", it.getString(it.getColumnIndexOrThrow("sticker_pack_icon")))
        }
        resolver.query(Uri.parse("$authority/stickers/pack1"), null, null, null, null)!!.use {
            // Each row reads as file name, a space, then the joined emojis, and the sequence ends
            // when moveToNext returns false.
            val rows = generateSequence { if (it.moveToNext()) it.getString(0) + " " + it.getString(1) else null }.toList()
            assertEquals(listOf("01.webp a,b", "02.webp c"), rows)
        }
        val saved = File(activity.filesDir, "stickers_asset/pack1/01.webp").readBytes()
        // The provider must return the saved file's bytes unchanged.
        resolver.openInputStream(Uri.parse("$authority/stickers_asset/pack1/01.webp"))!!.use { assertArrayEquals(saved, it.readBytes()) }
        // A name outside the pack's list is refused, even for the pack's own folder.
        assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(Uri.parse("$authority/stickers_asset/pack1/other.webp")) }
        // An unknown pack gives an empty cursor, while an unknown path makes getType throw.
        assertEquals(0, resolver.query(Uri.parse("$authority/metadata/unknown"), null, null, null, null)!!.count)
        assertThrows(IllegalArgumentException::class.java) { resolver.getType(Uri.parse("$authority/unknown")) }
    }
}
