package ly.img.android.gl.quad

import android.graphics.RectF
import android.opengl.GLES20
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Limits drawing to a region of the stage with the GL scissor test.
 */
class ScissorRegion {
  private var x = 0
  private var y = 0
  private var width = 0
  private var height = 0

  /**
   * Sets the region to [region], both rects in stage pixels with the origin top left; the GL origin
   * is bottom left, so y is flipped within [stageRect].
   */
  fun set(region: RectF, stageRect: RectF) {
    x = floor(region.left - stageRect.left).toInt()
    y = floor(stageRect.bottom - region.bottom).toInt()
    width = ceil(region.right - stageRect.left).toInt() - x
    height = ceil(stageRect.bottom - region.top).toInt() - y
  }

  fun enable() {
    GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
    GLES20.glScissor(x, y, width, height)
  }

  fun disable() {
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
  }

  /**
   * The clear colour of the current context.
   */
  class ColorState {
    fun setColor(red: Float, green: Float, blue: Float, alpha: Float) {
      GLES20.glClearColor(red, green, blue, alpha)
    }
  }

  companion object {
    @JvmField
    val colorState = ColorState()
  }
}
