package ly.img.android.pesdk.backend.model.config

import ly.img.android.model.base.Asset
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * A sticker image of the asset config.
 *
 * @param optionMode which tint or adjustment options the sticker offers.
 */
class ImageStickerAsset(id: String, val stickerSource: ImageSource, val optionMode: OPTION_MODE) : Asset(id) {

    /**
     * Options a sticker offers: none, a solid tint, an ink tint or the adjustments.
     */
    enum class OPTION_MODE {
        NO_OPTIONS,
        TINT_STICKER,
        INK_STICKER,
        ADJUSTMENT_OPTIONS
    }

    companion object {
        /**
         * Option mode of the stickers the user adds from the device.
         */
        @JvmField
        var PERSONAL_STICKER_OPTION_MODE = OPTION_MODE.ADJUSTMENT_OPTIONS
    }
}
