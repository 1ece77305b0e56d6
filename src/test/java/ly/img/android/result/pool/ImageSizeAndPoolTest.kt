/*
 * Checks object pooling: ObjectPool hands a released object back on the next acquire and creates a
 * fresh one after that, and recycling a MultiRect also recycles the holder linked as its next.
 */
package ly.img.android.result.pool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageSizeAndPoolTest {

  @Test
  fun poolHandsBackAReleasedObject() {
    val pool = ObjectPool(2) { MultiRect() }
    val rect = pool.acquireOrCreate()
    pool.release(rect)
    assertSame(rect, pool.acquireOrCreate())
    assertNotSame(rect, pool.acquireOrCreate())
  }

  @Test
  fun releasingANestableRecyclesItsChain() {
    val holder = ReusableBitmapHolder()
    val rect = RectPool.obtain()
    rect.set(1, 2, 3, 4)
    holder.value = rect
    val head = MultiRect.obtain(1f, 1f, 2f, 2f)
    head.next = holder
    head.recycle()
    assertNull(head.next)
    assertNull(holder.value)
    // A rect obtained afterwards has right 0, not the 3 set before recycling.
    assertEquals(0, RectPool.obtain().right)
  }
}
