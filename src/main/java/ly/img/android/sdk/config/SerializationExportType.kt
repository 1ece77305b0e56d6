package ly.img.android.sdk.config

/**
 * Sets the serialization export type.
 */
enum class SerializationExportType {
    FILE_URL
}
