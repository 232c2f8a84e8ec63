/*
 * Answers the content URIs a sticker pack is read through. query turns the list from
 * MainActivity.getStickerPacks into cursors, openAssetFile opens one saved image, and getType
 * names each URI's type. Every method routes through the one UriMatcher and looks the pack up by
 * identifier on each call. The provider therefore keeps no state of its own and always sees
 * whatever pack list is current.
 */
package app.sticker

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.dravinor.wallpaper.hd_4k.MainActivity
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves WhatsApp the sticker pack that MainActivity parsed last, and the files that addSticker
 * saved under files/stickers_asset/<identifier>/.
 */
class StickerContentProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.dravinor.wallpaper.hd_4k.provider.StickerContentProvider"
        private const val METADATA = 1
        private const val METADATA_SINGLE_PACK = 2
        private const val STICKERS = 3
        private const val STICKER_FILE = 4

        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, "metadata", METADATA)
            addURI(AUTHORITY, "metadata/*", METADATA_SINGLE_PACK)
            addURI(AUTHORITY, "stickers/*", STICKERS)
            addURI(AUTHORITY, "stickers_asset/*/*", STICKER_FILE)
        }

        /**
         * The order here must match the order in which packCursor adds each row's values.
         */
        private val packColumns = arrayOf(
            "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
            "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"
        )
    }

    override fun onCreate(): Boolean = true

    /**
     * The first pack with that identifier wins, and no match gives null.
     */
    private fun pack(identifier: String?) = MainActivity.getStickerPacks().firstOrNull { it.identifier == identifier }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        return when (matcher.match(uri)) {
            METADATA -> packCursor(MainActivity.getStickerPacks())
            // An unknown identifier gives an empty cursor rather than an error.
            METADATA_SINGLE_PACK -> packCursor(listOfNotNull(pack(uri.lastPathSegment)))
            STICKERS -> MatrixCursor(arrayOf("sticker_file_name", "sticker_emoji")).apply {
                val pack = pack(uri.lastPathSegment)
                for (sticker in pack?.stickers ?: emptyList()) {
                    // Names come from buildImageFileName, so an image 01.png is listed as 01.webp.
                    // The emojis are joined with commas, so [a, b] gives a,b.
                    addRow(arrayOf(sticker.buildImageFileName(pack?.imageFile ?: ""), sticker.emojis?.joinToString(",")))
                }
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    private fun packCursor(packs: List<StickerPack>) = MatrixCursor(packColumns).apply {
        for (pack in packs) {
            // The tray file name fills the icon column. The link and contact columns are left
            // empty, and the last three values are the same for every pack.
            addRow(arrayOf<Any?>(pack.identifier, pack.name, pack.publisher, pack.trayImageFile, "", "", "", "", "", "", "1", 0, 0))
        }
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        if (matcher.match(uri) != STICKER_FILE) throw IllegalArgumentException("Unknown URI: $uri")
        val segments = uri.pathSegments
        val pack = pack(segments[1]) ?: throw FileNotFoundException("No such pack: $uri")
        val fileName = segments[2]
        // Only the tray name and the names the stickers are listed under may be opened. A request
        // for any other file fails with FileNotFoundException before any file is looked at.
        val names = listOf(pack.trayImageFile) + pack.stickers.orEmpty().map { it.buildImageFileName(pack.imageFile ?: "") }
        if (fileName !in names) throw FileNotFoundException("Not in the pack: $uri")
        // A listed name that was never saved still fails here, because ParcelFileDescriptor.open
        // throws FileNotFoundException for a missing file.
        val file = File(context!!.filesDir, "stickers_asset/${pack.identifier}/$fileName")
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    override fun getType(uri: Uri): String {
        return when (matcher.match(uri)) {
            METADATA -> "vnd.android.cursor.dir/vnd.$AUTHORITY.metadata"
            METADATA_SINGLE_PACK -> "vnd.android.cursor.item/vnd.$AUTHORITY.metadata"
            STICKERS -> "vnd.android.cursor.dir/vnd.$AUTHORITY.stickers"
            // Only the extension decides: tray.png gives image/png, and anything else, such as
            // 01.webp, gives image/webp.
            STICKER_FILE -> if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "image/webp"
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("Not supported")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Not supported")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Not supported")
}
