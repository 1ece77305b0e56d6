package ly.img.android.pesdk.utils

import java.util.concurrent.CopyOnWriteArraySet

/**
 * A set of callbacks; callbacks may be added or removed while it is iterated.
 */
open class CallSet<T> : Iterable<T> {
  private val callbacks = CopyOnWriteArraySet<T>()

  fun addCallback(callback: T) {
    callbacks.add(callback)
  }

  fun remove(callback: T) = callbacks.remove(callback)

  override fun iterator(): Iterator<T> = callbacks.iterator()
}
