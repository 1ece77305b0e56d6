/*
 * Converts the image export type to and from its hyphenated configuration string. forValue matches
 * data-url and file-url exactly and throws IOException for any other input instead of falling back
 * to a default.
 */
package ly.img.android.sdk.config

import java.io.IOException

/**
 * Sets the image export type.
 */
enum class ImageExportType {
    /**
     * Export image as data-url.
     */
    DATA_URL,

    /**
     * Export image as file-url.
     */
    FILE_URL;

    fun toValue(): String? {
        return when (this) {
            DATA_URL -> "data-url"
            FILE_URL -> "file-url"
        }
    }

    companion object {
        @Throws(IOException::class)
        @JvmStatic
        fun forValue(value: String): ImageExportType {
            return when (value) {
                "data-url" -> DATA_URL
                "file-url" -> FILE_URL
                else -> throw IOException("Cannot deserialize ImageExportType")
            }
        }
    }
}
