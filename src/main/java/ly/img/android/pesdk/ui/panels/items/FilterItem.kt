package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.filter.FilterBase
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.filter.R
import ly.img.android.pesdk.ui.viewholder.ImageFilterViewHolder
import ly.img.android.sdk.data.AssetList

/**
 * A filter of the filter list; its [id] is the id of the filter in the asset config.
 */
class FilterItem : PanelItem {

    constructor(id: String, @StringRes name: Int) : super(id, name, null)

    constructor(id: String, name: String?) : super(id, name, null)

    private constructor(parcel: Parcel) : super(parcel)

    /**
     * @return the filter of this item in [filters], null if there is none
     */
    fun getFilter(filters: AssetList<FilterBase>): FilterBase? = id?.let { filters.findById(it) }

    override fun getLayoutId() = R.layout.imgly_list_item_filter

    override fun getViewHolderClass(): Class<out ItemAdapter.ViewHolder<*, *>> = ImageFilterViewHolder::class.java

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FilterItem> {
            override fun createFromParcel(source: Parcel) = FilterItem(source)
            override fun newArray(size: Int) = arrayOfNulls<FilterItem>(size)
        }
    }
}
