package ly.img.android.pesdk.utils

import java.io.Serializable
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

/**
 * This is a helper class to create a lazy holder of a reference
 * which counted internally
 *
 * With [retain] and [release] this holder can be managed
 *
 * @param throwAwayIf if [throwAwayIf] returns true then is reference will be thrown away
 * @param initializer used to initialize the Holder on first use. After [release]-calls are completed
 */
@Suppress("MemberVisibilityCanBePrivate")
class SingletonReference<T>(
  private val throwAwayIf: (T) -> Boolean = { false },
  initializer: () -> T
) : Lazy<T>, Serializable {

  /**
   * Using this class will be serialized a lazy version of the stored object.
   * The object itself is stored as a Lazy Initialized object.
   */
  class Initialized<T>(
    override val value: T
  ) : Lazy<T>, Serializable {
    override fun isInitialized(): Boolean = true
    override fun toString(): String = value.toString()
  }

  @Volatile private var storedValue: Any? = null
  private var initializer: (() -> T)? = initializer
  private val refCount = AtomicInteger(0)
  // Fair lock, so waiting threads acquire it in arrival order.
  private val lock = ReentrantReadWriteLock(true)

  // Serializes as an Initialized holding the current value, which runs the initializer if nothing
  // is stored.
  private fun writeReplace(): Any =
    Initialized(value)

  fun retain() {
    refCount.incrementAndGet()
  }

  @Synchronized
  fun release(): T? {
    val count = refCount.decrementAndGet()
    // Also reached when release outnumbers retain; the count is then reset to 0.
    if (count <= 0) {
      val lock = lock
      val readLock = lock.readLock()
      var initialRelease = 0
      // A read lock cannot be upgraded to the write lock, so this thread's read holds are dropped
      // first. If it already holds the write lock, reentry works without that.
      if (lock.writeHoldCount == 0) {
        initialRelease = lock.readHoldCount
      }
      for (i in 0 until initialRelease) readLock.unlock()

      val writeLock = lock.writeLock()
      writeLock.lock()
      try {
        refCount.set(0)
        return peekValue().also {
          storedValue = null
        }
      } finally {
        // Read holds are restored before the write lock is released, which the lock permits as a
        // downgrade.
        for (i in 0 until initialRelease) readLock.lock()
        writeLock.unlock()
      }
    }
    return null
  }

  @Synchronized
  fun releaseWith(block: (T) -> Unit): T? {
    val count = refCount.decrementAndGet()
    if (count <= 0) {
      val lock = lock
      val readLock = lock.readLock()
      var initialRelease = 0
      if (lock.writeHoldCount == 0) {
        initialRelease = lock.readHoldCount
      }
      for (i in 0 until initialRelease) readLock.unlock()

      val writeLock = lock.writeLock()

      writeLock.lock()
      return try {
        refCount.set(0)
        return peekValue()?.also {
          storedValue = null
          // Runs only if a value was stored, while the write lock is still held.
          block(it)
        }
      } finally {
        for (i in 0 until initialRelease) readLock.lock()
        writeLock.unlock()
      }
    }
    return null
  }

  fun hasValue(): Boolean {
    return lock.read { (storedValue !== null) }
  }

  @Synchronized
  fun clear(): T? {
    val lock = lock
    val readLock = lock.readLock()
    var initialRelease = 0
    if (lock.writeHoldCount == 0) {
      initialRelease = lock.readHoldCount
    }
    for (i in 0 until initialRelease) readLock.unlock()

    val writeLock = lock.writeLock()
    writeLock.lock()
    return try {
      return peekValue().also {
        storedValue = null
      }
    } finally {
      for (i in 0 until initialRelease) readLock.lock()
      writeLock.unlock()
    }
  }

  /**
   * Return the stored value or null
   */
  @Suppress("UNCHECKED_CAST")
  fun peekValue(): T? {
    return lock.read {
      storedValue as T?
    }
  }

  /**
   * This initializes the defined value first time or if [throwAwayIf] is true
   *
   * After [release] has called, the stored value will be thrown away.
   */
  override val value: T
    get() = storedValue.let {
      // Fast path without locking. The check is repeated under the write lock, since another
      // thread may have initialized meanwhile.
      @Suppress("UNCHECKED_CAST")
      if (it === null || throwAwayIf(it as T)) {
        val lock = lock

        val readLock = lock.readLock()
        var initialRelease = 0
        if (lock.writeHoldCount == 0) {
          initialRelease = lock.readHoldCount
        }
        for (i in 0 until initialRelease) readLock.unlock()

        val writeLock = lock.writeLock()
        writeLock.lock()
        try {
          when (val stored = storedValue) {
            // The initializer is kept, so the value can be recreated after release or clear.
            null -> initializer!!.invoke().also {
              storedValue = it
            }
            else -> {
              if (throwAwayIf(stored as T)) {
                initializer!!.invoke().also {
                  storedValue = it
                }
              } else {
                stored
              }
            }
          }
        } finally {
          for (i in 0 until initialRelease) readLock.lock()
          writeLock.unlock()
        }
      } else {
        it
      }
    } as T

  override fun isInitialized(): Boolean {
    // Reading value here can replace a stored value that throwAwayIf rejects.
    return storedValue != null && !throwAwayIf(value)
  }

  override fun toString(): String = if (isInitialized()) value.toString() else "SingletonReference value not initialized yet."
}
