/*
 * Holds one optional identifier string, null until set.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class UniqueItem {
    var identifier: String? = null
}
