/*
 * Named crop aspect ratio; width and height both default to 1.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class CropRatio {
    var name: String? = null
    var width: Int = 1
    var height: Int = 1
    var toggleable: Boolean? = null
}
