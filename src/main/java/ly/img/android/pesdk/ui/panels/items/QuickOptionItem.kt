package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * A [BaseOptionItem] which is rendered with the quick option layout.
 *
 * @param id resource identifier.
 * @param nameId resource identifier of the name.
 * @param icon resource identifier for the icon of the item.
 */
class QuickOptionItem : BaseOptionItem {

    /**
     * The name is given as a string resource id, not as text.
     */
    constructor(id: Int, nameId: Int, icon: ImageSource) : super(id, nameId, icon)

    /**
     * An option without name and icon, told apart by its id alone.
     */
    constructor(id: Int) : super(id)

    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Returns resource id of layout used to render this item.
     */
    override fun getLayoutId() = R.layout.imgly_list_item_quick_option

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<QuickOptionItem> {
            override fun createFromParcel(source: Parcel) = QuickOptionItem(source)
            override fun newArray(size: Int) = arrayOfNulls<QuickOptionItem>(size)
        }
    }
}
