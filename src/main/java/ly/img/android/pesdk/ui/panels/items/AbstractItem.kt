package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.annotation.StringRes
import ly.img.android.AppContextProvider
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.viewholder.OptionItemViewHolder

/**
 * An entry of a list shown by an [ItemAdapter], with an optional name and icon. It names the layout of its
 * view and the [ItemAdapter.ViewHolder] that binds it.
 */
abstract class AbstractItem : Parcelable {

    private val name: String?
    @StringRes
    private val nameRes: Int
    val icon: ImageSource?

    protected constructor(name: String? = null, @StringRes nameRes: Int = 0, icon: ImageSource? = null) {
        this.name = name
        this.nameRes = nameRes
        this.icon = icon
    }

    protected constructor(parcel: Parcel?) {
        name = parcel?.readString()
        nameRes = parcel?.readInt() ?: 0
        icon = parcel?.readParcelable(ImageSource::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeInt(nameRes)
        dest.writeParcelable(icon, flags)
    }

    override fun describeContents() = 0

    /**
     * Returns the name, read from the string resource when the item was given one.
     */
    fun getName(): String? = name ?: if (nameRes != 0) AppContextProvider.getAppResource().getString(nameRes) else null

    /**
     * Returns resource id of the layout used to render this item.
     */
    abstract fun getLayoutId(): Int

    /**
     * Returns the view holder class, [OptionItemViewHolder] by default; the adapter builds it through its
     * constructor taking the item view.
     */
    open fun getViewHolderClass(): Class<out ItemAdapter.ViewHolder<*, *>> = OptionItemViewHolder::class.java

    /**
     * Returns whether a click on this item makes it the selected item of its adapter.
     */
    open fun getIsSelectable() = true

    /**
     * Called after the holder has bound name and icon, so the item can adapt its view.
     */
    open fun bindItemView(itemView: View) {}
}
