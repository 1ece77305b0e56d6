package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.ui.R

/**
 * A color option of the sticker toolbar: 1 tint color, 2 ink color.
 *
 * @param color ARGB color shown by the option.
 */
class StickerColorOption : BaseOptionItem {
    val color: Int

    constructor(id: Int, color: Int) : super(id) {
        this.color = color
    }

    private constructor(parcel: Parcel) : super(parcel) {
        color = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(color)
    }

    override fun getLayoutId() = R.layout.imgly_list_item_quick_option

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StickerColorOption> {
            override fun createFromParcel(source: Parcel) = StickerColorOption(source)
            override fun newArray(size: Int) = arrayOfNulls<StickerColorOption>(size)
        }
    }
}
