/*
 * Sticker category with an items array and an asset thumbnail URI.
 */
package ly.img.android.sdk.config

class StickerCategory {
    var identifier: String? = null

    var items: Array<ExistingStickerCategoryItem>? = null

    var name: String? = null

    var thumbnailURI: AssetURI? = null
}
