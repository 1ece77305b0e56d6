/*
 * Describes one sticker, and every field is nullable, including the tint mode and the adjustments
 * flag.
 */
package ly.img.android.sdk.config

class Sticker {
    var adjustments: Boolean? = null

    var identifier: String? = null

    var name: String? = null

    var stickerURI: AssetURI? = null

    var thumbnailURI: URI? = null

    var tintMode: TintMode? = null
}
