package ly.img.android.gl

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PixelBufferTest {

  @Test
  fun pixelBufferTurnsGlRowsIntoBitmapRows() {
    // GL hands back the bottom row first, each int as A B G R bytes from high to low.
    val buffer = PixelBuffer(2, 2)
    intArrayOf(0xff0000ff.toInt(), 0xff00ff00.toInt(), 0xffff0000.toInt(), 0x80000000.toInt())
        .copyInto(buffer.data)
    val converted = IntArray(4)
    buffer.convertPixels(converted)
    assertArrayEquals(
        intArrayOf(0xff0000ff.toInt(), 0x80000000.toInt(), 0xffff0000.toInt(), 0xff00ff00.toInt()),
        converted
    )
    val bitmap = buffer.createBitmap()
    assertEquals(0xffff0000.toInt(), bitmap.getPixel(0, 1))
    assertEquals(0xff0000ff.toInt(), bitmap.getPixel(0, 0))
    // Unconverted, the bitmap holds the ints as read.
    assertEquals(0xff00ff00.toInt(), buffer.createBitmap(false).getPixel(1, 0))
  }
}
