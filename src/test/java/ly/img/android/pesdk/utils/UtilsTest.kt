/*
 * Exercises small utilities under Robolectric: a first-in first-out Pool, a WeakSet that keeps one
 * entry per object even across a remove and re-add under its read lock, a SingletonReference
 * rebuilt after release, and a TransformedVector mapping radius and rotation back through a
 * matrix.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import ly.img.android.result.pool.MultiRectMatrix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

  @Test
  fun poolQueuesInOrder() {
    val pool = Pool<String>()
    assertFalse(pool.hasItems())
    pool.offer("a")
    pool.offer("b")
    assertEquals("a", pool.poll())
    assertEquals("b", pool.poll())
    assertNull(pool.poll())
  }

  @Test
  fun weakSetStoresByIdentityOnce() {
    val set = WeakSet<Any>()
    val item = Any()
    set.add(item)
    // The second add of the same object makes no new entry, so index 1 reads null below.
    set.add(item)
    assertEquals(item, set.getEntryFrom(0))
    assertNull(set.getEntryFrom(1))
    assertTrue(set.remove(item))
    assertNull(set.getEntryFrom(0))
  }

  @Test
  fun weakSetKeepsWhatIsRemovedAndAddedAgainWhileRead() {
    val set = WeakSet<Any>()
    val item = Any()
    set.add(item)
    val gate = CountDownLatch(1)
    val done = CountDownLatch(1)
    // The worker waits, so both writes are queued before the cleaner runs.
    object : ThreadUtils.Task("gate") { override fun run() = gate.await() }.execute()
    assertTrue(set.tryLockRead())
    set.remove(item)
    set.add(item)
    set.unlockRead()
    gate.countDown()
    object : ThreadUtils.Task("done") { override fun run() = done.countDown() }.execute()
    assertTrue(done.await(5, TimeUnit.SECONDS))
    // The remove and the add done under the read lock must end with the item still in the set.
    assertEquals(item, set.getEntryFrom(0))
  }

  @Test
  fun singletonReferenceRecreatesAfterRelease() {
    var created = 0
    val reference = SingletonReference { ++created }
    reference.retain()
    assertEquals(1, reference.value)
    assertEquals(1, reference.value)
    // Release drops the value, so the next read creates a second one and the counter gives 2.
    assertEquals(1, reference.release())
    assertFalse(reference.hasValue())
    assertEquals(2, reference.value)
  }

  @Test
  fun transformedVectorMapsBetweenSourceAndDestination() {
    val vector = TransformedVector()
    val matrix = MultiRectMatrix.obtain()
    matrix.setScale(2f, 2f)
    matrix.postRotate(90f)
    vector.setTransformation(matrix, 100.0, 100.0)
    vector.setDestinationRadius(10f)
    // Source radius is the destination radius over the matrix scale: 10 / 2 = 5.
    assertEquals(5f, vector.sourceRadiusScaled, 0.001f)
    vector.setDestinationRotation(120f)
    // The matrix's 90-degree rotation is taken off: 120 − 90 = 30.
    assertEquals(30f, vector.sourceRotationRaw, 0.001f)
    matrix.recycle()
  }
}
