package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.items.PanelItem
import ly.img.android.pesdk.ui.util.ItemList

/**
 * Configures the filter tool: the filters and filter folders it lists.
 */
class UiConfigFilter @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * The filter items and folders in the order shown.
     */
    var filterList: ItemList<PanelItem> by ValueSetting(ItemList(), ItemList::class.java, RevertStrategy.NONE, true)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigFilter> = object : Parcelable.Creator<UiConfigFilter> {
            override fun createFromParcel(source: Parcel) = UiConfigFilter(source)
            override fun newArray(size: Int): Array<UiConfigFilter?> = arrayOfNulls(size)
        }
    }
}
