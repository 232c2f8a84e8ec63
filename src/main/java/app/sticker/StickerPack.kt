package app.sticker

/**
 * A sticker pack as the Flutter UI sends it; Gson fills the fields by name. imageFile is where the
 * pack's images are found (a base URL or a folder path ending in "/"), trayImageFile the name the
 * tray icon is saved under.
 */
class StickerPack(
    val identifier: String? = null,
    val name: String? = null,
    val publisher: String? = null,
    val trayImageFile: String? = null,
    val imageFile: String? = null,
    val stickers: List<Sticker>? = null
)
