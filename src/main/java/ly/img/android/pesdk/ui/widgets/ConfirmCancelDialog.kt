package ly.img.android.pesdk.ui.widgets

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import ly.img.android.pesdk.ui.R

/**
 *
 * This Dialog is a confirm or cancel popup
 */
open class ConfirmCancelDialog(context: Context?) : RelativeLayout(context) {

  /**
   * Use this listener to get notified if the user has agreed or disagreed
   */
  interface Listener {
    fun onResult(result: Boolean)
  }

  private var listener: Listener? = null

  /**
   * Set a new confirm cancel listener, replacing the previous one.
   */
  open fun setListener(listener: (Boolean) -> Unit): ConfirmCancelDialog {
    this.listener = object : Listener {
      override fun onResult(result: Boolean) {
        listener(result)
      }
    }
    return this
  }

  private var parent: ViewGroup? = null

  private val cancelClickListener = OnClickListener {
    // The listener is told the result before the view is removed.
    listener?.onResult(false)
    dismiss()
  }

  // define what should happen, when the user agree to the popup-message
  private val confirmClickListener = OnClickListener {
    listener?.onResult(true)
    dismiss()
  }

  /**
   * Dismiss this popup
   */
  open fun dismiss() {
    val activePopup = parent
    if (activePopup != null) {
      activePopup.removeView(this)
      // Clearing parent makes a repeated dismiss a no-op and lets show attach again.
      parent = null
    }
  }

  /**
   * This will add the Dialog to the parent view and fade it in.
   */
  open fun show(parent: View) {
    // A second show while already attached does nothing. Parent must be a ViewGroup, otherwise the
    // cast throws.
    if (this.parent == null) {
      val parentView = parent as ViewGroup
      // This id is what dismissFrom looks up with findViewById.
      id = R.id.confirmCancelDialogId
      parentView.addView(this)
      this.parent = parentView

      // Start fully transparent so the animator fades from 0 to 1 over 300 ms.
      alpha = 0f

      val animatorSet = AnimatorSet()
      animatorSet.playTogether(
          ObjectAnimator.ofFloat(this, "alpha", alpha, 1f)
      )
      animatorSet.duration = 300
      animatorSet.start()
    }
  }

  companion object {
    /**
     * Cancels the dialog shown in [rootView], if there is one.
     * Returns true if a dialog was found.
     */
    fun dismissFrom(rootView: View): Boolean {
      val dialog = (rootView as ViewGroup).findViewById<View>(R.id.confirmCancelDialogId)
      val baseDialog = dialog as? ConfirmCancelDialog
      // Goes through the cancel path, so the listener gets false and the dialog is removed.
      baseDialog?.cancelClickListener?.onClick(baseDialog)
      return baseDialog != null
    }
  }

  init {
    val layout = inflate(context, R.layout.imgly_popup_confirm_dialog, this)

    layout.findViewById<View>(R.id.agreeButton)
        .setOnClickListener(confirmClickListener)
    layout.findViewById<View>(R.id.disagreeButton)
        .setOnClickListener(cancelClickListener)
    // Tapping the background counts as cancel.
    layout.findViewById<View>(R.id.notificationBackground)
        .setOnClickListener(cancelClickListener)
  }
}
