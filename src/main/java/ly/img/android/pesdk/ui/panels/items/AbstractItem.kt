package ly.img.android.pesdk.ui.panels.items

import android.os.Parcelable
import ly.img.android.pesdk.ui.adapter.ItemAdapter

/**
 * An entry of a list shown by an [ItemAdapter]. It names the layout of its view and the
 * [ItemAdapter.ViewHolder] that binds it.
 */
abstract class AbstractItem : Parcelable {

    /**
     * Returns resource id of the layout used to render this item.
     */
    abstract fun getLayoutId(): Int

    /**
     * Returns the view holder class; the adapter builds it through its constructor taking the item view.
     */
    abstract fun getViewHolderClass(): Class<out ItemAdapter.ViewHolder<*, *>>

    /**
     * Returns whether a click on this item makes it the selected item of its adapter.
     */
    open fun getIsSelectable() = true

    override fun describeContents() = 0
}
