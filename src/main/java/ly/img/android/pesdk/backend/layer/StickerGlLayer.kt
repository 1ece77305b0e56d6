package ly.img.android.pesdk.backend.layer

/**
 * The sticker layer. Only its snap settings are here; they hold for every sticker layer.
 */
class StickerGlLayer {
    companion object : LayerSnapSettings()
}
