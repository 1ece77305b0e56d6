/*
 * A fixed-size, lock-free pool: acquireOrCreate atomically takes the first filled slot and falls
 * back to the factory, while release stores an object in the first empty slot through
 * compare-and-set and simply drops it when every slot is full. obtain also links each acquired
 * object into a holder's chain so it is freed with that holder, either directly when it is
 * Nestable or, for Bitmap and Rect, wrapped in a pooled ReusableBitmapHolder.
 */
package ly.img.android.result.pool

import android.graphics.Bitmap
import android.graphics.Rect
import java.util.concurrent.atomic.AtomicReferenceArray

open class ObjectPool<T : Any>(size: Int, private val factory: () -> T) {
  private val items = AtomicReferenceArray<T?>(size)

  open fun acquireOrCreate(): T {
    val length = items.length()
    for (index in 0 until length) {
      val item = items.getAndSet(index, null)
      if (item != null) {
        if (item is Transformable) item.reset()
        return item
      }
    }
    return factory()
  }

  fun obtain(holder: ReusableBitmapHolder): T {
    val result = acquireOrCreate()
    if (result is Nestable) {
      // Appends the result to the chain and moves the tail onto it.
      holder.tail.next = result
      holder.tail = result
    } else {
      val value =
        when (result) {
          is Bitmap -> result
          is Rect -> result
          else -> throw NotImplementedError(
            "Obtain with pool not supported for class:${result.javaClass}"
          )
        }
      with(ReusableBitmapHolder.POOL.acquireOrCreate()) {
        this.value = value
        holder.tail.next = this
        holder.tail = this
      }
    }
    return result
  }

  open fun release(obj: T?) {
    if (obj is Nestable) {
      // The rest of the chain is detached before it is recycled, so the pooled object keeps no
      // link to holders that are now being reused.
      val capture = obj.next
      obj.next = null
      capture?.recycle()
      obj.reset()
    }
    for (index in 0 until items.length()) {
      if (items.compareAndSet(index, null, obj)) {
        return
      }
    }
  }

  fun onReleaseHook(obj: T?) {}
}
