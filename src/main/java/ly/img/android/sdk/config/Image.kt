/*
 * Image export settings, all nullable; the quality setter carries a 0 to 1 range annotation.
 */
package ly.img.android.sdk.config

class Image {
    var exportType: ImageExportType? = null

    var format: ImageFormat? = null

    @set:NumberRange(from = 0.0, to = 1.0)
    var quality: Float? = null
}
