package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateChangeListener
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.items.BaseOptionItem
import ly.img.android.pesdk.ui.panels.items.ToggleOptionItem
import ly.img.android.pesdk.ui.panels.items.ToolItem
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The main menu, the bottom of the tool stack: the tools and quick options of [UiConfigMainMenu],
 * and the close and save buttons of the editor. A tapped tool opens through [UiStateMenu.selectToolById].
 */
open class MenuToolPanel @Keep constructor(stateHandler: EditorStateHandler) : AbstractToolPanel(stateHandler) {

  override val layoutResource: Int
    get() = R.layout.imgly_panel_tool_main_menu

  /**
   * Back on the main menu closes the editor.
   */
  override val isCancelable: Boolean
    get() = false

  /** Kept here, since an observed list holds its adapter weakly. */
  private val quickOptionAdapter = ItemAdapter<BaseOptionItem>()

  private val history = stateHandler[HistoryState::class]

  private val historyListener = StateChangeListener { event ->
    if (event == "HistoryState.HISTORY_CHANGED") {
      ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadTask() {
        override fun run() = updateHistoryToggles()
      })
    }
  }

  /**
   * The undo and redo toggles are on while the history has a step to go to.
   */
  private fun updateHistoryToggles() {
    stateHandler[UiConfigMainMenu::class].quickOptionsList.filterIsInstance<ToggleOptionItem>().forEach {
      when (it.id) {
        UNDO_OPTION_ID -> it.setToggled(history.hasUndo)
        REDO_OPTION_ID -> it.setToggled(history.hasRedo)
      }
    }
  }

  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)
    val config = stateHandler[UiConfigMainMenu::class]
    val menuState = stateHandler[UiStateMenu::class]

    ItemAdapter<ToolItem>().apply {
      setData(config.toolList)
      setOnItemClickListener(object : ItemAdapter.OnItemClickListener<ToolItem> {
        override fun onItemClick(entity: ToolItem) {
          entity.id?.let { menuState.selectToolById(it) }
        }
      })
      attachTo(panelView.findViewById<ViewGroup>(R.id.toolList))
    }
    quickOptionAdapter.apply {
      setData(config.quickOptionsList)
      setOnItemClickListener(object : ItemAdapter.OnItemClickListener<BaseOptionItem> {
        override fun onItemClick(entity: BaseOptionItem) {
          when (entity.id) {
            UNDO_OPTION_ID -> history.undo()
            REDO_OPTION_ID -> history.redo()
          }
        }
      })
      attachTo(panelView.findViewById<ViewGroup>(R.id.quickOptionList))
    }
    history.addListener(historyListener)
    updateHistoryToggles()
    panelView.findViewById<View>(R.id.closeButton).setOnClickListener { menuState.onCloseClicked() }
    panelView.findViewById<View>(R.id.saveButton).setOnClickListener { menuState.onSaveClicked() }
  }

  companion object {
    /** The ids of the undo and redo options of [UiConfigMainMenu.quickOptionsList]. */
    private const val UNDO_OPTION_ID = 0
    private const val REDO_OPTION_ID = 1
  }
}
