package ly.img.android.pesdk.ui.widgets

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import ly.img.android.pesdk.ui.R

/**
 *
 * This Dialog is an error popup
 */
class ErrorDialog @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

  /**
   * Use this listener to get notified when the user has agreed
   */
  interface Listener {
    fun onResult(result: Boolean)
  }

  private var listener: Listener? = null

  /**
   * Set a new listener, replacing the previous one.
   */
  fun setListener(listener: (Boolean) -> Unit): ErrorDialog {
    this.listener = object : Listener {
      override fun onResult(result: Boolean) {
        listener(result)
      }
    }
    return this
  }

  private var parent: ViewGroup? = null

  // define what should happen, when the user agree to the popup-message
  private val clickListener = OnClickListener {
    // Every click reports true; this dialog never reports false.
    listener?.onResult(true)
    dismiss()
  }

  private fun dismiss() {
    parent?.removeView(this)
    parent = null
  }

  /**
   * This will add the Dialog to the parent view and fade it in.
   */
  fun show(parent: View) {
    // Shows only once until dismissed. Parent must be a ViewGroup, otherwise the cast throws.
    if (this.parent == null) {
      val parentView = parent as ViewGroup
      id = R.id.confirmDialogId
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

  init {
    val layout = inflate(context, R.layout.imgly_popup_error_dialog, this)

    layout.findViewById<View>(R.id.agreeButton)
        .setOnClickListener(clickListener)
    // Tapping the background also counts as agreeing and closes the dialog.
    layout.findViewById<View>(R.id.notificationBackground)
        .setOnClickListener(clickListener)
  }
}
