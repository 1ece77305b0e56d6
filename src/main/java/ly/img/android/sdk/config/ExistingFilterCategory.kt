/*
 * Refers to a filter category by identifier, with optional filter items.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class ExistingFilterCategory {
    var identifier: String? = null
    var items: Array<FilterItem>? = null
}
