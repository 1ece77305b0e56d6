package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * An option of the frame tool: 3 width, 4 opacity, 5 replace.
 */
class FrameOption : BaseOptionItem {

    constructor(id: Int, nameId: Int, icon: ImageSource) : super(id, nameId, icon)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getLayoutId() = R.layout.imgly_list_item_quick_option

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FrameOption> {
            override fun createFromParcel(source: Parcel) = FrameOption(source)
            override fun newArray(size: Int) = arrayOfNulls<FrameOption>(size)
        }
    }
}
