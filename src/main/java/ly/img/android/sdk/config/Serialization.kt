/*
 * Serialization settings, where only the export type has a non-null default, FILE_URL.
 */
package ly.img.android.sdk.config

class Serialization {
    var embedSourceImage: Boolean? = null

    var enabled: Boolean? = null

    var exportType: SerializationExportType = SerializationExportType.FILE_URL

    var filename: String? = null
}
