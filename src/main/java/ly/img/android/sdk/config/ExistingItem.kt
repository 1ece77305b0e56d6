/*
 * Refers to an existing item by nothing but a nullable identifier.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class ExistingItem {
    var identifier: String? = null
}
