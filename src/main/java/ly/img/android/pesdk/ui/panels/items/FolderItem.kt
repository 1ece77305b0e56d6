/*
 * Describes a list entry that holds its own list of child panel items. When parceled, it writes
 * PanelItem's fields first and the child list last.
 */
package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * A folder of a list, e.g. a filter category, holding its own [items].
 */
open class FolderItem : PanelItem {
    val items: List<PanelItem>

    constructor(id: String, name: String?, icon: ImageSource?, items: List<PanelItem>) : super(id, name, icon) {
        this.items = items
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        // Reads the children into a new ArrayList with PanelItem's class loader. This must stay in
        // the same order as writeToParcel, which writes the parent's fields before the list.
        items = ArrayList<PanelItem>().also { parcel.readList(it, PanelItem::class.java.classLoader) }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeList(items)
    }

    override fun getLayoutId() = R.layout.imgly_list_item_tool

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FolderItem> {
            override fun createFromParcel(source: Parcel) = FolderItem(source)
            override fun newArray(size: Int) = arrayOfNulls<FolderItem>(size)
        }
    }
}
