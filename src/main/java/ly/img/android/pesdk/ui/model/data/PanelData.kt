package ly.img.android.pesdk.ui.model.data

import ly.img.android.model.base.Asset
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.ui.panels.AbstractToolPanel

/**
 * A tool panel registered under its tool id. The panel class is named, so a panel whose package is
 * not in the build is only missing when it is opened.
 *
 * @param id the tool id.
 * @param panelClassName the [AbstractToolPanel] class, built through its constructor taking the [EditorStateHandler].
 */
class PanelData(id: String, private val panelClassName: String) : Asset(id) {

  constructor(id: String, panelClass: Class<out AbstractToolPanel>) : this(id, panelClass.name)

  /**
   * Creates the panel for the editor, or returns null if its class is not in the build.
   */
  fun createPanel(stateHandler: EditorStateHandler): AbstractToolPanel? = try {
    Class.forName(panelClassName).getConstructor(EditorStateHandler::class.java).newInstance(stateHandler) as AbstractToolPanel
  } catch (e: ClassNotFoundException) {
    null
  }
}
