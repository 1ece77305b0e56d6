package ly.img.android.pesdk.ui.viewholder

import android.view.View
import android.widget.TextView
import androidx.annotation.Keep
import ly.img.android.AppContextProvider
import ly.img.android.pesdk.backend.filter.FilterBase
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.filter.R
import ly.img.android.pesdk.ui.panels.FilterPreviewView
import ly.img.android.pesdk.ui.panels.items.FilterItem

/**
 * The [ImageFilterViewHolder] handles the layout of a Filter Item.
 *
 * @param v the [View] to render in.
 *             - The [View] must include sub [View]s:
 *             - with id `contentHolder`   - the [View] to react on clicks.
 *             - with id `label`           - Text of the title (optional).
 *             - with id `value`           - Text of the value (optional).
 *             - with id `filterPreview`   - Preview of the filter (optional).
 */
@Keep
open class ImageFilterViewHolder @Keep
/**
 * contentHolder must exist. Label, value and preview may be missing, which is why they use safe
 * calls.
 */
constructor(v: View) : ItemAdapter.ViewHolder<FilterItem, Nothing>(v), View.OnClickListener {
    private var showValue: Boolean = false
    /**
     * The [TextView] with the label.
     */
    protected val labelTextView: TextView? = v.findViewById(R.id.label)
    /**
     * The [TextView] about the value.
     */
    protected val valueTextView: TextView? = v.findViewById(R.id.value)
    /**
     * The [FilterPreviewView].
     */
    protected val filterPreviewView: FilterPreviewView? = v.findViewById(R.id.filterPreview)
    /**
     * The asset configuration.
     */
    private val assetConfig: AssetConfig = stateHandler.getStateModel(AssetConfig::class.java)

    /**
     * The [View] to react on clicks.
     */
    protected val contentHolder: View = v.findViewById(R.id.contentHolder)

    init {
        contentHolder.setOnClickListener(this)
    }

    override fun bindData(data: FilterItem) {
        labelTextView?.text = data.getName()

        val filter = data.getFilter(assetConfig.getAssetList(FilterBase::class.java))
        // When no filter matches, the preview is left unchanged.
        if (filter != null) {
            filterPreviewView?.setFilter(filter)
            filterPreviewView?.refresh()
        }

        // The value text is shown only for FilterMarker filters, and only while the item is
        // selected.
        this.showValue = data.getFilter(assetConfig.getAssetList(FilterBase::class.java)) is FilterBase.FilterMarker
    }

    override fun onClick(v: View) {
        // Selection is dispatched before the click callback.
        dispatchSelection()
        dispatchOnItemClick()
    }

    override fun setSelectedState(isSelected: Boolean) {
        // INVISIBLE keeps the value's space in the layout, so the item does not change size.
        valueTextView?.visibility = if (isSelected && showValue) View.VISIBLE else View.INVISIBLE
        if (isSelected && showValue) onValueChanged(stateHandler.getStateModel(FilterSettings::class.java))
        contentHolder.isSelected = isSelected
    }

    /**
     * Sets the Text of the [valueTextView] if it is set.
     */
    open fun onValueChanged(filterSettings: FilterSettings) {
        valueTextView?.let {
            // The intensity is shown as a percent, for example 0.756 gives 76.
            val text = AppContextProvider.getAppResource().getString(
                R.string.pesdk_filter_text_intensityValue,
                Math.round(filterSettings.intensity * 100)
            )
            valueTextView.text = text
        }

    }
}
