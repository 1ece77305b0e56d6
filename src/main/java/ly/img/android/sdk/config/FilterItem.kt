/*
 * Configured filter entry; the LUT image is read as a grid of tiles, 5 by 5 unless the counts are
 * changed.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class FilterItem {
    var identifier: String? = null
    var name: String? = null
    var lightColor: Color? = null
    var darkColor: Color? = null
    var lutURI: AssetURI? = null
    var horizontalTileCount: Int = 5
    var verticalTileCount: Int = 5
}
