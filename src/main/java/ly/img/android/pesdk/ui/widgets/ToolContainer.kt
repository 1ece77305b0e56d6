package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateChangeListener
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The tool panel area of the editor: shows the view of the current tool of the [UiStateMenu] and
 * follows the changes of its tool stack.
 */
class ToolContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
  : FrameLayout(context, attrs), StateChangeListener {

  private val menuState: UiStateMenu? = try {
    EditorStateHandler.obtain(context)[UiStateMenu::class]
  } catch (e: EditorStateHandler.StateHandlerException) {
    null
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    menuState?.addListener(this)
    showCurrentPanel()
  }

  override fun onDetachedFromWindow() {
    menuState?.removeListener(this)
    super.onDetachedFromWindow()
  }

  override fun onStateChanged(event: String) {
    if (event == "UiStateMenu.TOOL_STACK_CHANGED") {
      ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadTask() {
        override fun run() = showCurrentPanel()
      })
    }
  }

  /**
   * Attaches the current panel if its view is not there yet and hides the views of the others.
   */
  private fun showCurrentPanel() {
    val panel = menuState?.currentPanel ?: return
    if (panel.view == null) panel.attach(this)
    for (i in 0 until childCount) {
      getChildAt(i).visibility = if (getChildAt(i) === panel.view) VISIBLE else GONE
    }
  }
}
