package ly.img.android.sdk.config

/**
 * An ARGB color, given as a list of 0..1 floats (red, green, blue and optional alpha) or as a
 * color string such as "#FF0000".
 */
class Color {
    var value: Int = 0

    fun parseRaw(raw: Any) {
        value = if (raw is List<*>) {
            val rgba = raw.map { ((it as Number).toFloat() * 255).toInt() }
            android.graphics.Color.argb(rgba.getOrElse(3) { 255 }, rgba[0], rgba[1], rgba[2])
        } else {
            android.graphics.Color.parseColor(raw.toString())
        }
    }
}
