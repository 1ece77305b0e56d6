package ly.img.android.result.pool

import android.os.Parcel
import ly.img.android.result.ImageSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageSizeAndPoolTest {

  @Test
  fun rotationSwapsWidthAndHeight() {
    val size = ImageSize(400, 300, 90)
    assertEquals(300, size.width)
    assertEquals(400, size.height)
    assertEquals(400, size.realWidth)
    assertEquals(0.75f, size.aspectRatio)
    assertEquals(1f, ImageSize.EMPTY.aspectRatio)
    assertTrue(ImageSize.EMPTY.isEmpty())

    val parcel = Parcel.obtain()
    size.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    val read = ImageSize.createFromParcel(parcel)
    assertEquals(size, read)
    assertEquals(90, read.rotation)
    assertEquals(400, read.realWidth)
    parcel.recycle()
  }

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
    assertEquals(0, RectPool.obtain().right)
  }
}
