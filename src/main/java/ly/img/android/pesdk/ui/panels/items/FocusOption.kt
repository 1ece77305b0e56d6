package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.ui.R

/**
 * An option of the focus tool: 0 none, 1 radial, 2 mirrored, 3 linear, 4 gaussian.
 */
class FocusOption : BaseOptionItem {

    constructor(id: Int) : super(id)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getLayoutId() = R.layout.imgly_list_item_quick_option

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FocusOption> {
            override fun createFromParcel(source: Parcel) = FocusOption(source)
            override fun newArray(size: Int) = arrayOfNulls<FocusOption>(size)
        }
    }
}
