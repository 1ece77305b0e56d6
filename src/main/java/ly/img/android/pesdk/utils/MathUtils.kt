/*
 * Clamps Float or Long values into a range, checking min first; for example, clamp(7f, 0f, 5f)
 * returns 5f.
 */
package ly.img.android.pesdk.utils

object MathUtils {
  /**
   * @return [value] limited to [min]..[max]
   */
  @JvmStatic
  fun clamp(value: Float, min: Float, max: Float) = if (value < min) min else if (value > max) max else value

  @JvmStatic
  fun clamp(value: Long, min: Long, max: Long) = if (value < min) min else if (value > max) max else value
}
