/*
 * Refers to a sticker category by identifier, with optional items that each reference a sticker.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class ExistingStickerCategory {
    var identifier: String? = null
    var items: Array<ExistingStickerCategoryItem>? = null
}
