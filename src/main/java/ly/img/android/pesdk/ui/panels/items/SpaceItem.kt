package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.max
import kotlin.math.roundToInt
import ly.img.android.AppContextProvider
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.viewholder.SpaceFillViewHolder
import ly.img.android.pesdk.utils.ObservableList

/**
 * A space without image and name.
 *
 * @param units size of this space in dp.
 */
open class SpaceItem : BaseOptionItem {

    private var units: Int = 1
    /**
     * The density is read once, when the item is created.
     */
    private val density: Float = AppContextProvider.getAppResource().displayMetrics.density

    constructor(units: Int) : super(-1) {
        this.units = units
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        units = parcel.readInt()
    }

    override fun equals(other: Any?) = this === other

    override fun hashCode() = units * 31 + density.hashCode()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(units)
    }

    override fun getViewHolderClass(): Class<out ItemAdapter.ViewHolder<*, *>> = SpaceFillViewHolder::class.java

    override fun getLayoutId() = R.layout.imgly_list_item_space

    /**
     * Returns the size in pixels for this space.
     *
     * @return the size in pixels for this space.
     */
    open fun getSize(): Int = (units * density).roundToInt()

    /**
     * This [SpaceItem] is not selectable.
     */
    override fun getIsSelectable() = false

    companion object GroupBuilder {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SpaceItem> {
            override fun createFromParcel(source: Parcel): SpaceItem = SpaceItem(source)
            override fun newArray(size: Int) = arrayOfNulls<SpaceItem>(size)
        }

        /**
         * Fills the list with the items of the groups.
         * Groups shorter than the longest group are padded with [SpaceItem]s towards the middle group,
         * `null` items are replaced by a [SpaceItem] and a [FlexibleSpaceItem] is put between the groups.
         *
         * @param iconItemSpacing size of one item, used for the padding and for `null` items.
         * @param list the source list of the adapter to set the items in.
         * @param groups List of list of items, one list per group.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : AbstractItem> addGroups(
            iconItemSpacing: Int = 48,
            list: ObservableList<T>,
            groups: List<List<T?>>
        ) {
            // For groups of sizes [3, 1, 2] with spacing 48, maxItemCount is 3 and center is 1.0.
            // Group 1 gets 48 on each side, and group 2 gets 48 in front. With an even group
            // count, center is x.5, so no group is the center.
            val maxItemCount = groups.fold(0) { acc, cell -> max(acc, cell.size) }
            val lastIndex = groups.size - 1

            val center = lastIndex / 2f
            // Any earlier contents of the list are replaced.
            list.clear()

            groups.forEachIndexed { index, cell ->
                var groupSpace = (maxItemCount - cell.size) * iconItemSpacing
                // Padding always goes toward the center. Groups right of the center are padded
                // before their items. The center group's space is halved with integer division.
                if (groupSpace >= 1 && index.toFloat() == center) {
                    groupSpace /= 2
                    // The casts are unchecked, so the list must accept SpaceItem and
                    // FlexibleSpaceItem elements.
                    list.add(SpaceItem(groupSpace) as T)
                } else if (index > center && groupSpace >= 1) {
                    list.add(SpaceItem(groupSpace) as T)
                }

                for (item in cell) {
                    list.add(item ?: SpaceItem(iconItemSpacing) as T)
                }

                // At the center the already halved space is used on both sides
                if (groupSpace >= 1 && index.toFloat() == center) {
                    list.add(SpaceItem(groupSpace) as T)
                } else if (index < center && groupSpace >= 1) {
                    list.add(SpaceItem(groupSpace) as T)
                }

                // No flexible space follows the last group.
                if (index < groups.size - 1) {
                    list.add(FlexibleSpaceItem(1) as T)
                }
            }
        }
    }
}
