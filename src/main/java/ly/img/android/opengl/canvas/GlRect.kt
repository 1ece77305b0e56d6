package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20
import ly.img.android.gl.quad.GlShape
import ly.img.android.gl.quad.ShapeUtils
import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.MultiRectMatrix

/**
 * A [GlShape] for a rectangle given in stage or texture pixels.
 */
open class GlRect : GlShape(ShapeUtils.QUAD_VERTICES, false) {
  private val points = FloatArray(8)
  private val textureCoordinates = FloatArray(8)
  private val viewport = IntArray(4)

  private fun fillStrip(rect: RectF) {
    // Triangle strip order: top left, bottom left, top right, bottom right.
    points[0] = rect.left; points[1] = rect.top
    points[2] = rect.left; points[3] = rect.bottom
    points[4] = rect.right; points[5] = rect.top
    points[6] = rect.right; points[7] = rect.bottom
  }

  /**
   * Places [rect] of the stage, in pixels with the origin top left, on a stage of the given size.
   */
  fun setStageShape(rect: RectF, stageWidth: Int, stageHeight: Int) {
    fillStrip(rect)
    ShapeUtils.setPoints(points, RectF(0f, 0f, stageWidth.toFloat(), stageHeight.toFloat()))
    setShape(vertices = points)
  }

  /**
   * Shows [rect] of a texture of the given size, in pixels with the origin top left.
   */
  fun setTextureShape(rect: RectF, textureWidth: Int, textureHeight: Int) {
    fillStrip(rect)
    // Bitmap rows are uploaded top first, so v grows downwards like y.
    for (i in points.indices step 2) {
      textureCoordinates[i] = points[i] / textureWidth
      textureCoordinates[i + 1] = points[i + 1] / textureHeight
    }
    setShape(textureCoordinates = textureCoordinates)
  }

  /**
   * Places [rect] mapped by [transformation] on the stage, the current viewport.
   */
  fun setShape(rect: MultiRect, transformation: MultiRectMatrix) {
    val mapped = MultiRect.obtain(rect)
    transformation.mapRect(mapped)
    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
    setStageShape(mapped, viewport[2], viewport[3])
    mapped.recycle()
  }
}
