package ly.img.android.pesdk.utils

import java.util.Collections
import java.util.WeakHashMap

/**
 * A set of callbacks held weakly; it iterates over a copy of the callbacks still alive.
 */
open class WeakCallSet<T> : Iterable<T> {
  private val callbacks = Collections.newSetFromMap(WeakHashMap<T, Boolean>())

  @Synchronized
  fun addCallback(callback: T) {
    callbacks.add(callback)
  }

  @Synchronized
  fun remove(callback: T) = callbacks.remove(callback)

  @Synchronized
  override fun iterator(): Iterator<T> = callbacks.toList().iterator()
}
