/*
 * Like StickerCategory, but its thumbnail uses the plain URI type.
 */
package ly.img.android.sdk.config

class StickerCategoryClass {
    var identifier: String? = null

    var items: Array<ExistingStickerCategoryItem>? = null

    var name: String? = null

    var thumbnailURI: URI? = null
}
