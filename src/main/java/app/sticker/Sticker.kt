package app.sticker

/**
 * One sticker of a pack: image is its file name under the pack's imageFile.
 */
class Sticker(val image: String? = null, val emojis: List<String>? = null) {

    /** Where Glide loads the image from. */
    fun buildImageUrl(imageFile: String): String? = image?.let { imageFile + it }

    /** The name the sticker is saved and served under: "01.png" gives "01.webp". */
    fun buildImageFileName(imageFile: String): String? =
        image?.let { it.substringAfterLast('/').substringBeforeLast('.') + ".webp" }
}
