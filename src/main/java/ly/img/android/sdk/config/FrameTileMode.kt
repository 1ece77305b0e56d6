/*
 * Translates a frame tile setting between its strings "repeat" and "stretch" and the backend tile
 * mode enum returned by native.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class FrameTileMode {
    REPEAT,

    STRETCH;

    // Maps this config value to the backend's frame tile mode.
    private val nativeMode: ly.img.android.pesdk.backend.frame.FrameTileMode by lazy {
        when (this) {
            REPEAT -> ly.img.android.pesdk.backend.frame.FrameTileMode.Repeat
            STRETCH -> ly.img.android.pesdk.backend.frame.FrameTileMode.Stretch
        }
    }

    /**
     * The backend value is computed on first access and reused afterwards.
     */
    val native: ly.img.android.pesdk.backend.frame.FrameTileMode get() = nativeMode

    fun toValue(): String? = when (this) {
        REPEAT -> "repeat"
        STRETCH -> "stretch"
    }

    companion object {
        /**
         * Matches exactly only, so unknown or differently cased strings throw IOException instead
         * of returning null.
         */
        @Throws(IOException::class)
        @JvmStatic
        fun forValue(value: String): FrameTileMode = when (value) {
            "repeat" -> REPEAT
            "stretch" -> STRETCH
            else -> throw IOException("Cannot deserialize FrameTileMode")
        }
    }
}
