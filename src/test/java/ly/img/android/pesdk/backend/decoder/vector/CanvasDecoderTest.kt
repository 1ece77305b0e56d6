/*
 * Tests CanvasDecoder on a CanvasDecoderDrawable subclass that draws a red left half and a blue
 * right half into a 400 x 200 area. The decoder must report that size, scale the drawing into a
 * requested box, and decode a sub-rectangle at a sample size. A class that cannot be instantiated
 * must fall back to a 1024 x 1024 drawable.
 */
package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import ly.img.android.result.ImageSize
import ly.img.android.result.pool.MultiRect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CanvasDecoderTest {

  /** Left half red, right half blue, 400 x 200. */
  class TwoColours(context: Context?) : CanvasDecoderDrawable(context) {
    /**
     * The size the decoder reports and scales from.
     */
    override fun calculateSize() = ImageSize(400, 200)

    override fun draw(canvas: Canvas) {
      val paint = Paint()
      paint.color = Color.RED
      canvas.drawRect(0f, 0f, 200f, 200f, paint)
      paint.color = Color.BLUE
      canvas.drawRect(200f, 0f, 400f, 200f, paint)
    }
  }

  /**
   * Abstract, so it cannot be instantiated.
   */
  abstract class NotCreatable : CanvasDecoderDrawable()

  @Test
  fun canvasDrawnClassDecodesToABitmapAtTheAskedSize() {
    val decoder = CanvasDecoder(RuntimeEnvironment.getApplication(), TwoColours::class.java)
    assertEquals(ImageSize(400, 200), decoder.size)
    /**
     * Fitting 400 x 200 into 100 x 100 scales by 0.25 to 100 x 50, so x = 10 falls in the red half
     * and x = 90 in the blue.
     */
    val bitmap = decoder.getBitmap(100, 100, true, null)!!
    assertEquals(100 to 50, bitmap.width to bitmap.height)
    assertEquals(Color.RED, bitmap.getPixel(10, 25))
    assertEquals(Color.BLUE, bitmap.getPixel(90, 25))
    // The right half at sample size 2 is blue throughout.
    val slice = decoder.getBitmap(MultiRect.obtain(200f, 0f, 400f, 200f), 2)!!
    assertEquals(100 to 100, slice.width to slice.height)
    assertEquals(Color.BLUE, slice.getPixel(10, 50))

    // A class that can't be created draws the broken drawable instead.
    assertEquals(ImageSize(1024, 1024), CanvasDecoder(RuntimeEnvironment.getApplication(), NotCreatable::class.java).size)
  }
}
