/*
 * Has the same fields as Font: identifier, display name, font name and font URI.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class FontElement {
    var fontName: String? = null
    var identifier: String? = null
    var name: String? = null
    var fontURI: URI? = null
}
