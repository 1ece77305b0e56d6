/*
 * Translates a frame layout setting between its string form, used by toValue and forValue, and the
 * backend enum returned by native.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class FrameLayoutMode {
    HORIZONTAL_INSIDE,

    VERTICAL_INSIDE;

    // Maps this config value to the backend's frame layout mode.
    private val nativeMode: ly.img.android.pesdk.backend.frame.FrameLayoutMode by lazy {
        when (this) {
            HORIZONTAL_INSIDE -> ly.img.android.pesdk.backend.frame.FrameLayoutMode.HorizontalInside
            VERTICAL_INSIDE -> ly.img.android.pesdk.backend.frame.FrameLayoutMode.VerticalInside
        }
    }

    /**
     * The backend value is resolved lazily, once per constant, so every read returns the same
     * backend value.
     */
    val native: ly.img.android.pesdk.backend.frame.FrameLayoutMode get() = nativeMode

    fun toValue(): String? = when (this) {
        HORIZONTAL_INSIDE -> "horizontal-inside"
        VERTICAL_INSIDE -> "vertical-inside"
    }

    companion object {
        /**
         * Matches exactly and case-sensitively, so toValue output round-trips; any other string,
         * such as "Horizontal-Inside", throws IOException.
         */
        @Throws(IOException::class)
        @JvmStatic
        fun forValue(value: String): FrameLayoutMode = when (value) {
            "horizontal-inside" -> HORIZONTAL_INSIDE
            "vertical-inside" -> VERTICAL_INSIDE
            else -> throw IOException("Cannot deserialize FrameLayoutMode")
        }
    }
}
