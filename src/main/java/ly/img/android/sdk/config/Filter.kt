/*
 * Describes a filter by identifier and name, with light and dark colors and a LUT URI.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class Filter {
    var identifier: String? = null
    var name: String? = null
    var darkColor: Color? = null
    var lightColor: Color? = null
    var lutURI: URI? = null
}
