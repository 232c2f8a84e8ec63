/*
 * Saves a bitmap at quality 100 under path/identifier/fileName, creating the folder first. Both
 * public methods only pick WEBP or PNG and pass through to the one shared writer.
 */
package app.sticker

import android.graphics.Bitmap
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes sticker images to path/identifier/fileName. Callers neither check nor catch, so a failure
 * is only logged.
 */
object ImageSaver {

    @Suppress("DEPRECATION")
    fun saveWebp(bitmap: Bitmap, fileName: String, identifier: String, path: String) =
        save(bitmap, Bitmap.CompressFormat.WEBP, fileName, identifier, path)

    fun savePng(bitmap: Bitmap, fileName: String, identifier: String, path: String) =
        save(bitmap, Bitmap.CompressFormat.PNG, fileName, identifier, path)

    private fun save(bitmap: Bitmap, format: Bitmap.CompressFormat, fileName: String, identifier: String, path: String) {
        try {
            val folder = File(path, identifier)
            folder.mkdirs()
            // use closes the stream whether or not compress throws, and an existing file of the
            // same name is overwritten.
            FileOutputStream(File(folder, fileName)).use { bitmap.compress(format, 100, it) }
        } catch (e: IOException) {
            Log.e("ImageSaver", "could not save $fileName", e)
        }
    }
}
