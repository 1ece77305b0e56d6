/*
 * A first-in, first-out queue built as a linked list whose nodes are recycled through an
 * ObjectPool. offer appends at the tail under tailLock, and poll takes the head item under both
 * locks. poll returns the drained head node to the pool only once another node follows it.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.result.pool.ObjectPool

class Pool<T> {
  class Node<T> {
    @JvmField
    var next: Node<T>? = null

    @JvmField
    var item: T? = null
  }

  private val pool = ObjectPool(10_000) {
    Node<T>()
  }

  private val tailLock = ReentrantLock(true)
  private val headLock = ReentrantLock(true)

  private var head = Node<T>()
  private var tail = head

  fun hasItems(): Boolean = head.item !== null

  fun poll(): T? {
    var requeue: Node<T>? = null
    val result: T?
    // A queue of one node shares that node with offer, so poll holds offer's lock too.
    headLock.withLock { tailLock.withLock {
      val h = head
      val next: Node<T>? = h.next
      result = h.item
      // The last node stays as head and is only emptied, so head and tail are never null.
      if (next == null) {
        h.item = null
      } else {
        h.next = null
        h.item = null
        head = next
        requeue = h
      }
    } }
    requeue?.let {
      pool.release(it)
    }
    return result
  }

  fun offer(e: T) {
    tailLock.withLock {
      val t = tail
      if (t.item == null) {
        t.item = e
      } else {
        val new = pool.acquireOrCreate()
        new.next = null
        new.item = e
        tail.next = new
        tail = new
      }
    }
  }
}
