package ly.img.android.gl.quad

import android.graphics.RectF

/**
 * Vertex helpers for [GlShape]: the full-screen quad and stage-to-GL coordinate conversion.
 */
object ShapeUtils {
  /**
   * The full-screen quad as four (x, y) clip-space points of a triangle strip.
   */
  @JvmField
  val QUAD_VERTICES = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)

  @JvmField
  val RECT = QUAD_VERTICES

  /**
   * Converts (x, y) pairs in stage pixels, origin top left, to 0..1 of [stageRect], origin bottom left.
   */
  @JvmStatic
  fun calculate(points: FloatArray, stageRect: RectF) {
    for (i in points.indices step 2) {
      points[i] = (points[i] - stageRect.left) / stageRect.width()
      points[i + 1] = 1f - (points[i + 1] - stageRect.top) / stageRect.height()
    }
  }

  /**
   * Converts (x, y) pairs in stage pixels, origin top left, to clip space -1..1 of [stageRect].
   */
  @JvmStatic
  fun setPoints(vertices: FloatArray, stageRect: RectF) {
    calculate(vertices, stageRect)
    for (i in vertices.indices) {
      vertices[i] = vertices[i] * 2f - 1f
    }
  }
}
