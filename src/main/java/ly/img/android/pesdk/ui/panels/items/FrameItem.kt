/*
 * Describes a frame entry that is shown with the tool list layout. It adds no fields, so parceling
 * goes entirely through PanelItem.
 */
package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * A frame of the frame list.
 */
class FrameItem : PanelItem {
    /**
     * Takes the name as a string resource, while the other public constructor takes it as text;
     * that text and the icon may be null.
     */
    constructor(id: String, @StringRes name: Int, icon: ImageSource) : super(id, name, icon)

    constructor(id: String, name: String?, icon: ImageSource?) : super(id, name, icon)

    private constructor(parcel: Parcel) : super(parcel)

    override fun getLayoutId() = R.layout.imgly_list_item_tool

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FrameItem> {
            override fun createFromParcel(source: Parcel) = FrameItem(source)
            override fun newArray(size: Int) = arrayOfNulls<FrameItem>(size)
        }
    }
}
