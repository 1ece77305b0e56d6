package ly.img.android.pesdk.utils

import ly.img.android.result.pool.MultiRect

object RotationHelper {
  @JvmField
  val rotator = Rotator()

  class Rotator {
    /**
     * Maps a rect given in the coordinates of a source of width x height into the coordinates of
     * that source rotated clockwise by rotation degrees.
     */
    fun mapToRotatedSource(rect: MultiRect, width: Float, height: Float, rotation: Int) {
      val left = rect.left
      val top = rect.top
      val right = rect.right
      val bottom = rect.bottom
      when ((rotation % 360 + 360) % 360) {
        90 -> rect.set(height - bottom, left, height - top, right)
        180 -> rect.set(width - right, height - bottom, width - left, height - top)
        270 -> rect.set(top, width - right, bottom, width - left)
      }
    }
  }
}
