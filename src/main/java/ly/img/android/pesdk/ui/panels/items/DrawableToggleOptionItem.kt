package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable

/**
 * A [ToggleOptionItem] which is toggled or not.
 *
 * @param id resource identifier.
 * @param drawable resource identifier.
 * @param toggled toggle state of button.
 */
open class DrawableToggleOptionItem : ToggleOptionItem {

    /**
     * The super constructor sets the field directly. Calling setToggled again lets overrides of
     * setToggled see the first state.
     */
    constructor(id: Int, drawable: Int, toggled: Boolean) : super(id, drawable, toggled) {
        setToggled(toggled)
    }

    protected constructor(parcel: Parcel?) : super(parcel)

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DrawableToggleOptionItem> {
            override fun createFromParcel(source: Parcel) = DrawableToggleOptionItem(source)
            override fun newArray(size: Int) = arrayOfNulls<DrawableToggleOptionItem>(size)
        }
    }

}
