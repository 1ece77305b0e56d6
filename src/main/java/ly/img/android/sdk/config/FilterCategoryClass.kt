/*
 * Category read by FilterClass.applyOn, which throws when identifier is null; name defaults to
 * empty.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class FilterCategoryClass {
    var identifier: String? = null
    var name: String = ""
    var thumbnailURI: URI? = null
    var items: Array<FilterItem>? = null
}
