package ly.img.android.sdk.config

import java.io.IOException

/**
 * Sets the image export format.
 */
enum class ImageFormat {
    /**
     * Export image as HEIF. Not supported on Android, JPEG is used instead.
     */
    IMAGE_HEIF,

    /**
     * Export image as JPEG.
     */
    IMAGE_JPEG,

    /**
     * Export image as PNG.
     */
    IMAGE_PNG,

    /**
     * Export image as TIFF. Not supported on Android, PNG is used instead.
     */
    IMAGE_TIFF;

    /**
     * Values are MIME type strings. HEIF and TIFF round-trip here even though Export.applyOn
     * substitutes JPEG and PNG for them.
     */
    fun toValue(): String? {
        return when (this) {
            IMAGE_PNG -> "image/png"
            IMAGE_JPEG -> "image/jpeg"
            IMAGE_HEIF -> "image/heif"
            IMAGE_TIFF -> "image/tiff"
        }
    }

    companion object {
        /**
         * Exact, case-sensitive MIME match; unknown types throw IOException rather than falling
         * back to a default.
         */
        @Throws(IOException::class)
        @JvmStatic
        fun forValue(value: String): ImageFormat {
            return when (value) {
                "image/png" -> IMAGE_PNG
                "image/jpeg" -> IMAGE_JPEG
                "image/heif" -> IMAGE_HEIF
                "image/tiff" -> IMAGE_TIFF
                else -> throw IOException("Cannot deserialize ImageFormat")
            }
        }
    }
}
