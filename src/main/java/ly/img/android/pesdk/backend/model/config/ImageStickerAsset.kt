package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.model.base.Asset
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * A sticker image of the asset config.
 *
 * @param optionMode which tint or adjustment options the sticker offers.
 */
class ImageStickerAsset : Asset {
    val stickerSource: ImageSource
    val optionMode: OPTION_MODE

    constructor(id: String, stickerSource: ImageSource, optionMode: OPTION_MODE) : super(id) {
        this.stickerSource = stickerSource
        this.optionMode = optionMode
    }

    private constructor(parcel: Parcel) : super(parcel) {
        stickerSource = parcel.readParcelable(ImageSource::class.java.classLoader)!!
        optionMode = OPTION_MODE.values()[parcel.readInt()]
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(stickerSource, flags)
        dest.writeInt(optionMode.ordinal)
    }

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

        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageStickerAsset> {
            override fun createFromParcel(source: Parcel) = ImageStickerAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<ImageStickerAsset>(size)
        }
    }
}
