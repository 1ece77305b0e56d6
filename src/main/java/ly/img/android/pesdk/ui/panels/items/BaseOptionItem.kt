package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.view.View
import androidx.annotation.StringRes
import ly.img.android.AppContextProvider
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.viewholder.OptionItemViewHolder

/**
 * An option of an option bar: an id that tells the options apart, a name and an icon.
 *
 * @param id identifier of the option.
 */
abstract class BaseOptionItem : AbstractItem {

    val id: Int
    private var name: String? = null
    @StringRes
    private var nameRes: Int = 0

    constructor(id: Int) {
        this.id = id
    }

    protected constructor(parcel: Parcel?) {
        id = parcel?.readInt() ?: -1
        name = parcel?.readString()
        nameRes = parcel?.readInt() ?: 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeInt(nameRes)
    }

    /**
     * Returns the name, read from the string resource when the option was given one.
     */
    fun getName(): String? = name ?: if (nameRes != 0) AppContextProvider.getAppResource().getString(nameRes) else null

    override fun getViewHolderClass(): Class<out ItemAdapter.ViewHolder<*, *>> = OptionItemViewHolder::class.java

    /**
     * Called after the holder has bound name and icon, so the option can adapt its view.
     */
    open fun bindItemView(itemView: View) {}
}
