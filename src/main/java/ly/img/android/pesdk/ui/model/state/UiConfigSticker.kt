package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.items.AbstractItem
import ly.img.android.pesdk.ui.panels.items.BaseOptionItem
import ly.img.android.pesdk.ui.panels.items.PanelItem
import ly.img.android.pesdk.ui.util.ItemList
import ly.img.android.pesdk.utils.ObservableList

/**
 * Configures the sticker tool: its colors, options, quick options and sticker categories.
 */
class UiConfigSticker @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * The colors offered for tinting, after a title.
     */
    var stickerColorList: ItemList<AbstractItem> by ValueSetting(ItemList(), ItemList::class.java, RevertStrategy.NONE, true)

    /**
     * The toolbar options of a selected sticker.
     */
    var optionList: ItemList<BaseOptionItem> by ValueSetting(ItemList(), ItemList::class.java, RevertStrategy.NONE, true)

    /**
     * The quick options on the canvas (add, delete, flip, to front, undo, redo).
     */
    var quickOptionList: ObservableList<BaseOptionItem> by ValueSetting(ObservableList(), ObservableList::class.java, RevertStrategy.NONE, true)

    /**
     * The sticker categories in the order shown.
     */
    var stickerLists: ItemList<PanelItem> by ValueSetting(ItemList(), ItemList::class.java, RevertStrategy.NONE, true)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigSticker> = object : Parcelable.Creator<UiConfigSticker> {
            override fun createFromParcel(source: Parcel) = UiConfigSticker(source)
            override fun newArray(size: Int): Array<UiConfigSticker?> = arrayOfNulls(size)
        }
    }
}
