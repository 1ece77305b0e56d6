/*
 * Keeps a set of elements, matched by identity, as weak references in an array; collected elements
 * leave cleared slots that later adds reuse. add and remove only try the write lock. When that
 * lock is busy, the element goes to a pending queue, and a named background task later applies the
 * queue with a blocking lock.
 */
package ly.img.android.pesdk.utils

import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock

open class WeakSet<E> {
  private val lock = ReentrantReadWriteLock()
  private val readLock = lock.readLock()
  /**
   * Starts with one empty slot and only ever grows, one slot at a time, when no free or cleared
   * slot is found.
   */
  private var references: Array<WeakReference<E>?> = arrayOfNulls(1)
  private val pendingAdds = LinkedBlockingQueue<E>()
  private val pendingRemovals = LinkedBlockingQueue<E>()

  private val cleaner: ThreadUtils.Task

  init {
    val cleanerName = "WeakSet_" + System.identityHashCode(this)
    // Applies the adds and removes that could not get the write lock right away
    cleaner = object : ThreadUtils.Task(cleanerName) {
      override fun run() {
        while (true) {
          val entry = pendingAdds.poll() ?: break
          addEntry(entry, true)
        }

        // Queued adds run before queued removals; add and remove drop the other's queued entry
        // for the same element, so the last call wins.
        while (true) {
          val entry = pendingRemovals.poll() ?: break
          removeEntry(entry, true)
        }
      }
    }
  }

  private fun addEntry(o: E, force: Boolean) {
    val writeLock = lock.writeLock()
    // With force the call blocks until it holds the write lock; otherwise tryLock may fail and the
    // add is queued for the cleaner.
    val hasLock = if (force) {
      writeLock.lock()
      true
    } else {
      writeLock.tryLock()
    }
    if (hasLock) {
      val numOfReferences = references.size
      var insert = true
      var i = 0
      var firstEmptyIndex = -1
      var ref: WeakReference<E>?
      while (i < numOfReferences) {
        ref = references[i]
        val value = ref?.get()
        if (value === o) {
          insert = false
          break
        } else if (value != null || firstEmptyIndex != -1) {
          i++
        } else {
          firstEmptyIndex = i
          i++
        }
      }

      val refs = references
      if (insert) {
        if (firstEmptyIndex == -1) {
          // No free slot was found, so the entries are copied into an array one longer, with the
          // new reference at the end.
          val newRef = Array(refs.size + 1) { i ->
            if (i == refs.size) {
              WeakReference(o)
            } else {
              refs[i]
            }
          }
          references = newRef
        } else {
          refs[firstEmptyIndex] = WeakReference(o)
        }
      }
      writeLock.unlock()
    } else {
      pendingAdds.add(o)
      cleaner.schedule()
    }
  }

  fun add(o: E) {
    // A removal still queued from before this add would otherwise run after it.
    pendingRemovals.removeAll { it === o }
    addEntry(o, false)
  }

  /**
   * Null and cleared slots are skipped, so the returned element may come from a later index than
   * position.
   */
  fun getEntryFrom(position: Int): E? {
    val refSize = references.size
    var i = position
    while (i < refSize) {
      val entry = references[i]?.get()
      if (entry != null) {
        return entry
      }
      i++
    }
    return null
  }

  fun tryLockRead(): Boolean {
    // Waits at most three seconds, and unlockRead must be called only if this returned true.
    return readLock.tryLock(3, TimeUnit.SECONDS)
  }

  fun unlockRead() {
    readLock.unlock()
  }

  fun remove(o: E): Boolean {
    // Likewise an add still queued from before this removal.
    pendingAdds.removeAll { it === o }
    return removeEntry(o, false)
  }

  fun removeEntry(o: E, force: Boolean): Boolean {
    var result = false
    try {
      val writeLock = lock.writeLock()
      val hasLock = if (force) {
        writeLock.lock()
        true
      } else {
        writeLock.tryLock()
      }
      if (hasLock) {
        val numOfReferences = references.size
        var i = 0
        while (i < numOfReferences) {
          val refs = references
          val ref = refs[i]
          // Clears only the first slot holding this exact object, and the array is never shrunk.
          if (ref?.get() === o) {
            result = true
            refs[i] = null
            break
          }
          i++
        }
        writeLock.unlock()
      } else {
        // The result stays false here, because the removal has not happened yet.
        pendingRemovals.add(o)
        cleaner.schedule()
      }
    } catch (e: InterruptedException) {
      e.printStackTrace()
    }
    return result
  }
}
