package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiStateMenu

/**
 * A tool of the editor. The tool stack of the UiStateMenu creates it; while it is the current tool,
 * its view, inflated from [layoutResource], is shown in the tool panel area.
 */
abstract class AbstractToolPanel(@JvmField protected val stateHandler: EditorStateHandler) {

  /**
   * The layout of the panel view.
   */
  abstract val layoutResource: Int

  /**
   * The panel view while the panel is attached, else null.
   */
  var view: View? = null
    private set

  /**
   * Whether back cancels the tool, reverting its changes, rather than accepting them.
   */
  open val isCancelable: Boolean
    get() = true

  /**
   * The feature the tool belongs to, or null for a tool of every product.
   */
  open fun feature(): Feature? = null

  /**
   * The settings the tool changes.
   */
  open fun getHistorySettings(): Array<Class<out Settings<*>>>? = null

  /**
   * Inflates the panel view into [parent] and shows it.
   */
  fun attach(parent: ViewGroup) {
    val panelView = LayoutInflater.from(parent.context).inflate(layoutResource, parent, false)
    view = panelView
    parent.addView(panelView)
    // A panel layout may hold accept and cancel controls.
    panelView.findViewById<View>(R.id.acceptButton)?.setOnClickListener { stateHandler[UiStateMenu::class].onAcceptClicked() }
    panelView.findViewById<View>(R.id.cancelButton)?.setOnClickListener { stateHandler[UiStateMenu::class].onCancelClicked() }
    onAttached(parent.context, panelView)
    createShowAnimator(panelView).start()
  }

  /**
   * Called once the panel view is added.
   */
  open fun onAttached(context: Context, panelView: View) {}

  open fun createShowAnimator(panelView: View): Animator = AnimatorSet()

  open fun createExitAnimator(panelView: View): Animator = AnimatorSet()

  /**
   * Hides the panel view and removes it once its exit animation ends.
   *
   * @param revert true if the tool was cancelled.
   */
  fun detach(revert: Boolean) {
    val panelView = view ?: return
    view = null
    createExitAnimator(panelView).apply {
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          (panelView.parent as? ViewGroup)?.removeView(panelView)
        }
      })
    }.start()
  }

  /**
   * Called after a cancel, to undo the changes the tool made: its [getHistorySettings] get the
   * values of the current history step back.
   */
  open fun revertChanges() {
    getHistorySettings()?.let { stateHandler[HistoryState::class].revertToCurrentStep(it) }
  }

  /**
   * Called when the tool is selected again while it is open.
   */
  open fun refresh() {}

  /**
   * Called after the panel left the tool stack.
   */
  open fun onDetached() {}
}
