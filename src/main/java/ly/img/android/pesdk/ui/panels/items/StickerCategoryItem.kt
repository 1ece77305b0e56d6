/*
 * Narrows FolderItem to a folder whose public constructor accepts only ImageStickerItem children.
 * It reuses FolderItem's parceling and layout.
 */
package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * A sticker category, a folder of [ImageStickerItem]s.
 */
class StickerCategoryItem : FolderItem {

    constructor(id: String, name: String?, icon: ImageSource, items: List<ImageStickerItem>) : super(id, name, icon, items)

    /**
     * Reading the list back accepts whatever PanelItem subclasses were written to the parcel.
     */
    private constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StickerCategoryItem> {
            override fun createFromParcel(source: Parcel) = StickerCategoryItem(source)
            override fun newArray(size: Int) = arrayOfNulls<StickerCategoryItem>(size)
        }
    }
}
