package ly.img.android.sdk.config

/**
 * @exclude
 */
class ExistingStickerCategoryItem {
    var identifier: String? = null
    var name: String? = null
    /**
     * @exclude
     */
    var adjustments: Boolean? = null

    /**
     * With no value of its own, the thumbnail reads stickerURI.
     */
    var thumbnailURI: URI? = null
        get() = field ?: stickerURI
    var stickerURI: URI? = null

    /**
     * When adjustments is true, ADJUSTMENT_OPTIONS replaces the stored value.
     */
    var tintMode: TintMode? = null
        get() = if (adjustments == true) TintMode.ADJUSTMENT_OPTIONS else field
}
