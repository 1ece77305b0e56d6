package ly.img.android.pesdk.ui.viewholder

import android.view.View
import android.widget.LinearLayout
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.panels.items.FlexibleSpaceItem
import ly.img.android.pesdk.ui.panels.items.SpaceItem

/**
 * Sizes the empty view of a [SpaceItem] along the axis of its list. A [FlexibleSpaceItem] in a
 * [LinearLayout] takes its weight's share of the free space.
 */
class SpaceFillViewHolder(v: View) : ItemAdapter.ViewHolder<SpaceItem, Nothing>(v) {

    override fun bindData(data: SpaceItem) {
        val params = itemView.layoutParams
        val size = if (data is FlexibleSpaceItem && params is LinearLayout.LayoutParams) {
            params.weight = data.weight.toFloat()
            0
        } else {
            data.getSize()
        }
        if ((itemView.parent as? LinearLayout)?.orientation == LinearLayout.VERTICAL) {
            params.height = size
        } else {
            params.width = size
        }
        itemView.layoutParams = params
    }
}
