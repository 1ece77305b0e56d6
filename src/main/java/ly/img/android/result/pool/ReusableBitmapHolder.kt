/*
 * Chains pooled objects in a singly linked list, keeping a tail for appending. Recycling a holder
 * frees its value, then returns the holder to POOL, and that release recycles the next link, so
 * the whole chain is freed link by link.
 */
package ly.img.android.result.pool

import android.graphics.Bitmap
import android.graphics.Rect

class ReusableBitmapHolder : Nestable {

  override var next: Nestable? = null

  var tail: Nestable = this

  var value: Any? = null

  override fun reset() {
    value = null
    tail = this
  }

  override fun recycle() {
    when (val value = value) {
      null -> Unit
      is Rect -> RectPool.release(value)
      is Bitmap -> value.recycle()
    }

    value = null

    POOL.release(this)
  }

  companion object {
    val POOL = Pool()
  }

  class Pool : ObjectPool<ReusableBitmapHolder>(10_000, { ReusableBitmapHolder() })

  /**
   * Appends [nestable] to the chain, so it is recycled together with this holder.
   */
  fun adopt(nestable: Nestable) {
    tail.next = nestable
    tail = nestable
  }
}
