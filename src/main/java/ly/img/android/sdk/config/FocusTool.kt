/*
 * Maps each focus tool to its lowercase configuration string and back. forValue needs an exact
 * match, so any other text or letter case throws IOException. toValue returns a string for every
 * constant despite its nullable type.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class FocusTool {
    GAUSSIAN,
    LINEAR,
    MIRRORED,
    NONE,
    RADIAL;

    fun toValue(): String? {
        return when (this) {
            LINEAR -> "linear"
            RADIAL -> "radial"
            MIRRORED -> "mirrored"
            GAUSSIAN -> "gaussian"
            NONE -> "none"
        }
    }

    companion object {
        @Throws(IOException::class)
        @JvmStatic
        fun forValue(value: String): FocusTool {
            return when (value) {
                "linear" -> LINEAR
                "radial" -> RADIAL
                "mirrored" -> MIRRORED
                "gaussian" -> GAUSSIAN
                "none" -> NONE
                else -> throw IOException("Cannot deserialize FocusTool")
            }
        }
    }
}
