package ly.img.android.sdk.config

/**
 * A named color.
 */
class ColorPalette {
    var name: String? = null
    var color: Color? = null
}
