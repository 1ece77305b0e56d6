package ly.img.android.pesdk.backend.layer

/**
 * The text design layer. Only its snap settings are here; they hold for every text design layer.
 */
class TextDesignGlLayer {
    companion object : LayerSnapSettings()
}
