/*
 * Describes a font by identifier, display name, font name and font URI.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class Font {
    var fontName: String? = null
    var name: String? = null
    var fontURI: URI? = null
    var identifier: String? = null
}
