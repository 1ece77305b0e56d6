/*
 * Converts frame actions to and from their lowercase configuration strings. forValue accepts only
 * exactly opacity, width or replace and throws IOException for anything else.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class FrameAction {
    OPACITY,
    REPLACE,
    WIDTH;

    fun toValue(): String? {
        return when (this) {
            OPACITY -> "opacity"
            WIDTH -> "width"
            REPLACE -> "replace"
        }
    }

    companion object {
        @Throws(IOException::class)
        @JvmStatic
        fun forValue(value: String): FrameAction {
            return when (value) {
                "opacity" -> OPACITY
                "width" -> WIDTH
                "replace" -> REPLACE
                else -> throw IOException("Cannot deserialize FrameAction")
            }
        }
    }
}
