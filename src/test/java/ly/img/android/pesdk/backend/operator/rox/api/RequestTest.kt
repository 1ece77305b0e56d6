package ly.img.android.pesdk.backend.operator.rox.api

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.result.pool.MultiRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestTest {

  @Test
  fun scaledRequestMapsItsRegionInAnyOrder() {
    val request = Request.acquireOrCreate()
    request.setLooping(true)
    request.setInput(MultiRect.obtain(200f, 100f, 1200f, 600f))
    request.setScale(2f)
    assertEquals(500, request.width)
    assertEquals(MultiRect.obtain(100f, 50f, 600f, 300f), request.inTextureRegion)

    // A request made from another one keeps its effective scale and region.
    val copy = Request.obtain(request)
    assertEquals(request, copy)
    assertEquals(request.inTextureRegion, copy.inTextureRegion)
    copy.recycle()
    request.recycle()
  }

  @Test
  fun recyclingARequestRecyclesItsChain() {
    val request = Request.acquireOrCreate()
    val result = RequestResult.acquireOrCreate()
    val texture = GlFrameBufferTexture(4, 2)
    result.withSource(texture)
    assertSame(texture, result.output.source)
    assertEquals(4, result.bitmap.width)
    request.next = result
    request.recycle()
    assertTrue(result.isEmpty)
    assertFalse(request.isValid)
  }
}
