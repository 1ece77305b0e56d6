package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.ui.R

/**
 * A title between the items of a list.
 *
 * @param name string resource of the title.
 */
class TitleItem : AbstractItem {

    constructor(@StringRes name: Int) : super(nameRes = name)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getLayoutId() = R.layout.imgly_list_item_title

    override fun getIsSelectable() = false

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TitleItem> {
            override fun createFromParcel(source: Parcel) = TitleItem(source)
            override fun newArray(size: Int) = arrayOfNulls<TitleItem>(size)
        }
    }
}
