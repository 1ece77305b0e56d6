/*
 * Groups filter items under an identifier, a name and a thumbnail URI.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class FilterCategory {
    var identifier: String? = null
    var name: String? = null
    var thumbnailURI: URI? = null
    var items: Array<FilterItem>? = null
}
