/*
 * Builds the filter panel on attach: its items come from the UI config or, when that list is
 * empty, from every filter asset. A click listener turns a tapped filter into a settings change
 * and a tapped folder into a new list, the seek bar writes the intensity, and a settings listener
 * redraws the selection. That listener is added in onAttached and removed in onDetached.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.annotation.Keep
import ly.img.android.Feature
import ly.img.android.pesdk.backend.filter.FilterBase
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateChangeListener
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.filter.R
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.panels.items.FilterItem
import ly.img.android.pesdk.ui.panels.items.FolderItem
import ly.img.android.pesdk.ui.panels.items.PanelItem
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The filter tool: the filters of [UiConfigFilter], or else of the asset config, with the current
 * one selected. A tapped filter becomes [FilterSettings.filter], a tapped folder shows its filters
 * after a cell that leads back to the list, and the seek bar sets [FilterSettings.intensity].
 */
open class FilterToolPanel @Keep constructor(stateHandler: EditorStateHandler) : AbstractToolPanel(stateHandler) {
  final override fun feature(): Feature = Feature.FILTER
  /**
   * On cancel, revertChanges sets FilterSettings back to the current history step.
   */
  override fun getHistorySettings(): Array<Class<out Settings<*>>>? = arrayOf(FilterSettings::class.java)

  override val layoutResource: Int
    get() = R.layout.imgly_panel_tool_filter

  /** Kept here, since an observed list holds its adapter weakly. */
  private val adapter = ItemAdapter<PanelItem>()

  /**
   * Looked up once at construction and shared by the listeners below.
   */
  private val settings = stateHandler[FilterSettings::class]

  /**
   * The selected cell shows the new intensity.
   */
  private val intensityListener = StateChangeListener { event ->
    if (event == "FilterSettings.INTENSITY") {
      // Hands the update to the main thread, where views may be changed.
      ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadTask() {
        override fun run() {
          // Assigning the same value runs the setter again, which calls setSelectedState on every
          // holder, so the selected cell redraws.
          adapter.selection = adapter.selection
        }
      })
    }
  }

  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)
    val filters = stateHandler[AssetConfig::class].getAssetList(FilterBase::class.java)
    // An empty configured list falls back to one FilterItem per filter asset; the none filter gets
    // its string resource as name, the others their id.
    val items = stateHandler[UiConfigFilter::class].filterList.ifEmpty {
      filters.map { if (it.id == FilterBase.NONE.id) FilterItem(it.id, R.string.pesdk_filter_asset_none) else FilterItem(it.id, it.id) }
    }
    // Holds the top list, so tapping this cell shows that list again.
    val back = FolderItem(BACK_ID, context.getString(R.string.imgly_button_back), null, items)

    adapter.apply {
      showItems(items)
      setOnItemClickListener(object : ItemAdapter.OnItemClickListener<PanelItem> {
        override fun onItemClick(entity: PanelItem) {
          // A folder is shown as the back cell followed by its items; back itself, told apart by
          // identity, shows the top list with no back cell. A filter not found in the assets
          // leaves the setting unchanged.
          when (entity) {
            is FilterItem -> entity.getFilter(filters)?.let { settings.filter = it }
            is FolderItem -> showItems(if (entity === back) entity.items else listOf(back) + entity.items)
          }
        }
      })
      attachTo(panelView.findViewById<ViewGroup>(R.id.filterList))
    }

    panelView.findViewById<SeekBar>(R.id.intensityBar).apply {
      // Intensity 0 to 1 maps to progress 0 to 100, e.g. 0.753 gives 75; set before the listener
      // exists, so it is not written back.
      progress = Math.round(settings.intensity * 100)
      setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
          // Progress 40 writes 0.4; changes made in code write too, since fromUser is not checked.
          settings.intensity = progress / 100f
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
      })
    }
    settings.addListener(intensityListener)
  }

  override fun onDetached() {
    settings.removeListener(intensityListener)
  }

  private fun showItems(items: List<PanelItem>) {
    adapter.setData(items)
    // Selects the cell whose id matches the current filter, or none when the shown list lacks it.
    adapter.selection = items.firstOrNull { it.id == settings.filter.id }
  }

  companion object {
    private const val BACK_ID = "imgly_filter_back"
  }
}
