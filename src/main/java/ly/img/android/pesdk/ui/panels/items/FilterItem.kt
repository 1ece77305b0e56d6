package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * A filter of the filter list; its [id] is the id of the filter asset.
 */
class FilterItem : PanelItem {
    constructor(id: String, @StringRes name: Int) : super(id, name, null)

    constructor(id: String, name: String?) : super(id, name, null)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getLayoutId() = R.layout.imgly_list_item_tool

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FilterItem> {
            override fun createFromParcel(source: Parcel) = FilterItem(source)
            override fun newArray(size: Int) = arrayOfNulls<FilterItem>(size)
        }
    }
}
