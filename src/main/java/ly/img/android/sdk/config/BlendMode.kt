package ly.img.android.sdk.config

/**
 * Blend mode of an overlay.
 */
enum class BlendMode {
    NORMAL
}
