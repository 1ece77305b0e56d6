package ly.img.android.gl.quad

import android.opengl.EGL14
import ly.img.android.gl.PixelBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlResourceTest {

  private class Counting : GlResource() {
    var released = 0
    var rebound = 0
    override fun onRelease() { released++ }
    override fun onRebound() { rebound++ }
  }

  @Test
  fun runWithGlContextRunsOnAGlThreadAndReleasesTheResources() {
    val resource = Counting()
    var glThread: Thread? = null
    var hadContext = false
    GlResource.runWithGlContext {
      glThread = Thread.currentThread()
      hadContext = EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT
    }.join()
    assertNotEquals(Thread.currentThread(), glThread)
    assertEquals(true, hadContext)
    assertEquals(1, resource.rebound)
    assertEquals(1, resource.released)
  }

  @Test
  fun delegateLivesAsLongAsTheContext() {
    var created = 0
    val delegate = GlResource.Delegate { Any().also { created++ } }
    val value by delegate
    val first = value
    assertSame(first, value)
    GlResource.releaseAllResources()
    assertNotSame(first, value)
    assertEquals(2, created)

    var settable by GlResource.Delegate<String?> { null }
    settable = "texture"
    assertEquals("texture", settable)
  }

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
  }
}
