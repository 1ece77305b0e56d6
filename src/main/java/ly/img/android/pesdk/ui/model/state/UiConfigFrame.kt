package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.items.FrameOption
import ly.img.android.pesdk.ui.panels.items.PanelItem
import ly.img.android.pesdk.ui.util.ItemList

/**
 * Configures the frame tool: its options and the frames it lists.
 */
class UiConfigFrame @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * The frame options (width, opacity, replace) in the order shown.
     */
    var optionList: ItemList<FrameOption> by ValueSetting(ItemList(), ItemList::class.java, RevertStrategy.NONE, true)

    /**
     * The frames in the order shown.
     */
    var frameList: ItemList<PanelItem> by ValueSetting(ItemList(), ItemList::class.java, RevertStrategy.NONE, true)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigFrame> = object : Parcelable.Creator<UiConfigFrame> {
            override fun createFromParcel(source: Parcel) = UiConfigFrame(source)
            override fun newArray(size: Int): Array<UiConfigFrame?> = arrayOfNulls(size)
        }
    }
}
