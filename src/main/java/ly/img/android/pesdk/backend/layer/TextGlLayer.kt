package ly.img.android.pesdk.backend.layer

/**
 * The text layer. Only its snap settings are here; they hold for every text layer.
 */
class TextGlLayer {
    companion object : LayerSnapSettings()
}
