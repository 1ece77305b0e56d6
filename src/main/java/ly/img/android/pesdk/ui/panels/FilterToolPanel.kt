package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import ly.img.android.Feature
import ly.img.android.pesdk.backend.filter.FilterBase
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.filter.R
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.panels.items.FilterItem
import ly.img.android.pesdk.ui.panels.items.PanelItem

/**
 * The filter tool: the filters of [UiConfigFilter], or else of the asset config, with the current
 * one selected. A tapped filter becomes [FilterSettings.filter].
 */
open class FilterToolPanel @Keep constructor(stateHandler: EditorStateHandler) : AbstractToolPanel(stateHandler) {
  final override fun feature(): Feature = Feature.FILTER
  override fun getHistorySettings(): Array<Class<out Settings<*>>>? = arrayOf(FilterSettings::class.java)

  override val layoutResource: Int
    get() = R.layout.imgly_panel_tool_filter

  /** Kept here, since an observed list holds its adapter weakly. */
  private val adapter = ItemAdapter<PanelItem>()

  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)
    val settings = stateHandler[FilterSettings::class]
    val filters = stateHandler[AssetConfig::class].getAssetList(FilterBase::class.java)
    val items = stateHandler[UiConfigFilter::class].filterList.ifEmpty {
      filters.map { if (it.id == FilterBase.NONE.id) FilterItem(it.id, R.string.pesdk_filter_asset_none) else FilterItem(it.id, it.id) }
    }

    adapter.apply {
      setData(items)
      selection = items.firstOrNull { it.id == settings.filter.id }
      setOnItemClickListener(object : ItemAdapter.OnItemClickListener<PanelItem> {
        override fun onItemClick(entity: PanelItem) {
          (entity as? FilterItem)?.getFilter(filters)?.let { settings.filter = it }
        }
      })
      attachTo(panelView.findViewById<ViewGroup>(R.id.filterList))
    }
  }
}
