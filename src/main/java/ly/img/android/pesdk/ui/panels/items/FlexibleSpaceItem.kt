package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.viewholder.SpaceFillViewHolder

/**
 * A flexible space without image and name.
 *
 * @param weight the share of space.
 */
class FlexibleSpaceItem : SpaceItem {

    private var scale: Int = 0
    var weight: Int = 1
        private set
    private var divisor = 1

    constructor(weight: Int) : super(-1) {
        this.weight = weight
    }

    /**
     * Only the fields of SpaceItem are read here; weight, divisor and scale keep their defaults.
     */
    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Equality is by identity, so two spaces with the same values are still separate items.
     */
    override fun equals(other: Any?) = this === other

    override fun hashCode() =
        super.hashCode().let {
            31 * it + weight
        }.let {
            31 * it + divisor
        }.let {
            31 * it + scale
        }

    override fun getViewHolderClass(): Class<out ItemAdapter.ViewHolder<*, *>> = SpaceFillViewHolder::class.java

    override fun getLayoutId() = R.layout.imgly_list_item_space

    /**
     * Returns the size in pixel for this flexibleSpace.
     *
     * @return the size in pixel for this flexibleSpace.
     */
    override fun getSize(): Int = scale * weight / divisor

    /**
     * Reset this item.
     * The item will have zero size.
     */
    fun reset() {
        weight = 1
        divisor = 1
        scale = 0
    }

    /**
     * Set the scale and divisor for the size relative to the other [FlexibleSpaceItem].
     *
     * @param scale how big will this space weight relative to the summary space
     * and other flexible spaces.
     * @param divisor how big will other [FlexibleSpaceItem]
     * will weight relative to this item spaces
     */
    fun setRatio(scale: Int, divisor: Int) {
        this.scale = scale
        this.divisor = divisor
    }

    /**
     * This [SpaceItem] is not selectable.
     */
    override fun getIsSelectable() = false

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FlexibleSpaceItem> {
            override fun createFromParcel(source: Parcel): FlexibleSpaceItem = FlexibleSpaceItem(source)
            override fun newArray(size: Int) = arrayOfNulls<FlexibleSpaceItem>(size)
        }
    }
}
