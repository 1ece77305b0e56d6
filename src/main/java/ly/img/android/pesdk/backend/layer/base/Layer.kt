package ly.img.android.pesdk.backend.layer.base

import android.graphics.Rect
import ly.img.android.pesdk.utils.TouchEvent

/**
 * A layer of the stage: it draws its content, gets the touches that hit it and follows the size
 * of the stage.
 */
interface Layer {
  /**
   * True until the layer got the stage size.
   */
  val isDirty: Boolean

  /**
   * @return true if the layer was not attached before
   */
  fun attachToUi(): Boolean

  /**
   * @return true if the layer was attached before
   */
  fun detachFromUi(): Boolean

  /**
   * Sets the stage size; calls [onSizeChanged] and [onRectChanged].
   */
  fun setSize(width: Int, height: Int)

  fun onSizeChanged(width: Int, height: Int)

  /**
   * Called with the stage rect when the stage size changes.
   */
  fun onRectChanged(rect: Rect) {}

  fun resume()

  fun pause()

  /**
   * @return true if a tap on this layer (see [consumesTouch]) selects it
   */
  fun respondsToClick(): Boolean

  /**
   * Called when the layer should update its content: the image moved on the stage.
   */
  fun onUpdate() {}

  /**
   * @return true if the touch hits this layer, so it gets the following touches
   */
  fun consumesTouch(event: TouchEvent): Boolean

  /**
   * Called with the touches of the stage while this layer is selected.
   */
  fun onTouchEvent(event: TouchEvent) {}

  /**
   * Offered every one-finger touch of the stage, selected or not, before the stage's gestures.
   *
   * @return true if this layer took the touch, so the stage leaves it
   */
  fun handleTouchEvent(event: TouchEvent): Boolean = false

  /**
   * Frees what the layer holds for the stage, e.g. when the stage is detached.
   */
  fun onRelease() {}
}
