package ly.img.android.core.math

object MathUtils {
  /**
   * @return [value], or [max] if it is larger
   */
  @JvmStatic
  fun limit(value: Float, max: Float) = if (value > max) max else value
}
