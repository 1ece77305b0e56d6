package ly.img.android.pesdk.utils

import kotlin.math.hypot

object VectorUtils {
  /**
   * @return the distance between (x1, y1) and (x2, y2)
   */
  @JvmStatic
  fun distance(x1: Float, y1: Float, x2: Float, y2: Float) = hypot(x2 - x1, y2 - y1)
}
