package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * A tool of the main menu; its [id] is the id of the tool panel it opens.
 *
 * @param id identifier of the tool panel.
 * @param name string resource of the name.
 * @param icon the icon.
 */
class ToolItem : PanelItem {

    constructor(id: String, @StringRes name: Int, icon: ImageSource) : super(id, name, icon)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getLayoutId() = R.layout.imgly_list_item_tool

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ToolItem> {
            override fun createFromParcel(source: Parcel) = ToolItem(source)
            override fun newArray(size: Int) = arrayOfNulls<ToolItem>(size)
        }
    }
}
