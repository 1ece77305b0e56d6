package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.ui.R

/**
 * An option of the sticker toolbar, e.g. 5 flip, 10 blend mode, 11 opacity, 12 brightness,
 * 13 contrast, 14 saturation.
 */
class StickerOption : BaseOptionItem {

    constructor(id: Int) : super(id)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getLayoutId() = R.layout.imgly_list_item_quick_option

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StickerOption> {
            override fun createFromParcel(source: Parcel) = StickerOption(source)
            override fun newArray(size: Int) = arrayOfNulls<StickerOption>(size)
        }
    }
}
