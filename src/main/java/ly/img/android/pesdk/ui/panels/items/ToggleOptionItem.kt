package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import java.lang.ref.WeakReference
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.util.ViewUtils

/**
 * A [BaseOptionItem] which is toggled or not.
 *
 * @param id resource identifier.
 * @param drawable resource identifier.
 * @param toggled toggle state of button.
 */
open class ToggleOptionItem : BaseOptionItem {
    /**
     * Items read from a parcel keep this default, because the parcel constructor does not set
     * toggled.
     */
    private var toggled = true

    /**
     * The name is empty; only the drawable is shown.
     */
    constructor(id: Int, drawable: Int, toggled: Boolean) : this(id, "", ImageSource.create(drawable), toggled)

    constructor(id: Int, name: String, imageSource: ImageSource, toggled: Boolean) : super(id, name, imageSource) {
        this.toggled = toggled
    }

    protected constructor(parcel: Parcel?) : super(parcel)

    /**
     * Returns resource id of the layout used to render this item.
     */
    override fun getLayoutId(): Int = R.layout.imgly_list_item_quick_option

    override fun describeContents() = 0

    /**
     * Returns the toggle state.
     */
    protected fun isToggled() = toggled

    /**
     * The view the item was bound to last, so that a new toggle state shows at once.
     */
    private var itemView: WeakReference<View>? = null

    /**
     * Sets the toggle state.
     */
    open fun setToggled(toggled: Boolean) {
        this.toggled = toggled
        itemView?.get()?.let { bindItemView(it) }
    }

    /**
     * Always returns false.
     */
    override fun getIsSelectable() = false

    /**
     * Binds the item view. The view is made non-focusable and enabled by the toggle state.
     */
    override fun bindItemView(itemView: View) {
        super.bindItemView(itemView)
        this.itemView = WeakReference(itemView)
        with(ViewUtils) {
            // A view that is not toggled is disabled, and it never takes focus.
            itemView.applyFocusState {
                it.isFocusable = false
                it.isEnabled = isToggled()
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ToggleOptionItem> {
            override fun createFromParcel(source: Parcel) = ToggleOptionItem(source)
            override fun newArray(size: Int) = arrayOfNulls<ToggleOptionItem>(size)
        }
    }
}
