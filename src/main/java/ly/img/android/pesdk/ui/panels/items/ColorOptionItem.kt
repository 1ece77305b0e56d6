/*
 * A list item holding a color asset; it parcels the base fields first and then the color, and
 * reads them back in the same order.
 */
package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.model.config.asset.base.ColorAsset
import ly.img.android.pesdk.ui.R

/**
 * A color of a color list.
 */
class ColorOptionItem : AbstractItem {
    val color: ColorAsset

    constructor(name: String?, color: ColorAsset) : super(name = name) {
        this.color = color
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // The !! throws if the parcel holds a null color, so the field is never null.
        color = parcel.readParcelable(ColorAsset::class.java.classLoader)!!
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Written after the superclass fields, matching the read order of the Parcel constructor.
        dest.writeParcelable(color, flags)
    }

    override fun getLayoutId() = R.layout.imgly_list_item_tool

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ColorOptionItem> {
            override fun createFromParcel(source: Parcel) = ColorOptionItem(source)
            override fun newArray(size: Int) = arrayOfNulls<ColorOptionItem>(size)
        }
    }
}
