package ly.img.android.pesdk.ui.viewholder

import android.view.View
import android.widget.TextView
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.panels.items.AbstractItem
import ly.img.android.pesdk.ui.widgets.ImageSourceView

/**
 * Binds an item to a view with the optional sub views `label` (name) and `icon`.
 * A click selects the item and then reports the click.
 */
class OptionItemViewHolder(v: View) : ItemAdapter.ViewHolder<AbstractItem, Nothing>(v), View.OnClickListener {

    private val labelTextView: TextView? = v.findViewById(R.id.label)
    private val iconView: ImageSourceView? = v.findViewById(R.id.icon)

    init {
        v.setOnClickListener(this)
    }

    override fun bindData(data: AbstractItem) {
        labelTextView?.text = data.getName()
        iconView?.setImageSource(data.icon)
        data.bindItemView(itemView)
    }

    override fun setSelectedState(isSelected: Boolean) {
        itemView.isSelected = isSelected
    }

    override fun onClick(v: View) {
        dispatchSelection()
        dispatchOnItemClick()
    }
}
