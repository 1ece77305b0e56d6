/*
 * Keeps the focus tool's option list as one settings value, and rebuilds the settings from a
 * Parcel through CREATOR.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.items.FocusOption
import ly.img.android.pesdk.ui.util.ItemList

/**
 * Configures the focus tool: the [FocusOption]s it offers.
 */
class UiConfigFocus @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * The focus options in the order shown.
     */
    var optionList: ItemList<FocusOption> by ValueSetting(ItemList(), ItemList::class.java, RevertStrategy.NONE, true)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigFocus> = object : Parcelable.Creator<UiConfigFocus> {
            // Passes the source to the Parcel constructor, which reads the values back; called
            // with no argument, through @JvmOverloads, that constructor gets a null Parcel
            // instead.
            override fun createFromParcel(source: Parcel) = UiConfigFocus(source)
            // Returns an array of the given size filled with nulls, as Parcelable.Creator
            // requires.
            override fun newArray(size: Int): Array<UiConfigFocus?> = arrayOfNulls(size)
        }
    }
}
