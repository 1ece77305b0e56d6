/*
 * Describes a duo-tone filter by identifier, name and light and dark colors.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class DuoToneFilter {
    var identifier: String? = null
    var name: String? = null
    var lightColor: Color? = null
    var darkColor: Color? = null
}
