package ly.img.android.pesdk.utils

import android.animation.Animator
import android.view.View

/**
 * Shows [view] when an animation of it starts and hides it when the animation ends with the view
 * faded out.
 */
class ViewVisibilityListener(private val view: View) : Animator.AnimatorListener {

  override fun onAnimationStart(animation: Animator) {
    view.visibility = View.VISIBLE
  }

  override fun onAnimationEnd(animation: Animator) {
    if (view.alpha == 0f) {
      view.visibility = View.GONE
    }
  }

  override fun onAnimationCancel(animation: Animator) {}

  override fun onAnimationRepeat(animation: Animator) {}
}
