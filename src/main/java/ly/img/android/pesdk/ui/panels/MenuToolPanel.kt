package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.items.BaseOptionItem
import ly.img.android.pesdk.ui.panels.items.ToolItem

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
    ItemAdapter<BaseOptionItem>().apply {
      setData(config.quickOptionsList)
      attachTo(panelView.findViewById<ViewGroup>(R.id.quickOptionList))
    }
    panelView.findViewById<View>(R.id.closeButton).setOnClickListener { menuState.onCloseClicked() }
    panelView.findViewById<View>(R.id.saveButton).setOnClickListener { menuState.onSaveClicked() }
  }
}
