package ly.img.android.result.pool

import android.graphics.Rect

/**
 * A pool for Rects.
 */
object RectPool {
  /**
   * Holds at most 80 Rects; releasing into a full pool drops the Rect.
   */
  private val pool = ObjectPool<Rect>(80) { Rect() }

  /**
   * Returns a [Rect].
   * This Rect might have been used before but is reset to 0.
   */
  @JvmStatic
  fun obtain(): Rect {
    val value = pool.acquireOrCreate()
    // Reused Rects keep their old coordinates, so they are zeroed here.
    value.set(0, 0, 0, 0)
    return value
  }

  /**
   * Release the passed [Rect] into the pool.
   */
  @Synchronized
  @JvmStatic
  fun release(rect: Rect) = pool.release(rect)


  /**
   * Recycles the passed [MultiRect].
   */
  @Synchronized
  @JvmStatic
  fun recycleItem(rect: MultiRect) = rect.recycle()
}
