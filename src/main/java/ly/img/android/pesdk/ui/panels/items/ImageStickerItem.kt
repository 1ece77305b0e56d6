package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * A sticker of a sticker category; its [id] is the id of the sticker asset.
 */
class ImageStickerItem : PanelItem {
    constructor(id: String?, name: String?, icon: ImageSource?) : super(id, name, icon)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getLayoutId() = R.layout.imgly_list_item_tool

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageStickerItem> {
            override fun createFromParcel(source: Parcel) = ImageStickerItem(source)
            override fun newArray(size: Int) = arrayOfNulls<ImageStickerItem>(size)
        }
    }
}
