/*
 * Represents a fixed list entry with a constant id and neither a name nor an icon. Parceling goes
 * entirely through PanelItem.
 */
package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.ui.R

/**
 * The entry that lets the user add a sticker of their own.
 */
class PersonalStickerAddItem : PanelItem {
    /**
     * Every instance gets the same id, so a lookup by id finds whichever instance comes first in a
     * list.
     */
    constructor() : super("imgly_sticker_personal_add", null, null)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getLayoutId() = R.layout.imgly_list_item_tool

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PersonalStickerAddItem> {
            override fun createFromParcel(source: Parcel) = PersonalStickerAddItem(source)
            override fun newArray(size: Int) = arrayOfNulls<PersonalStickerAddItem>(size)
        }
    }
}
