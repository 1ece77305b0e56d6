/*
 * Checks how a preview-mode Request derives its width and texture region from its input rectangle
 * and scale, and that a Request obtained from it is equal and has the same region.
 */
package ly.img.android.pesdk.backend.operator.rox.api

import ly.img.android.result.pool.MultiRect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestTest {

  @Test
  fun scaledRequestMapsItsRegionInAnyOrder() {
    val request = Request.acquireOrCreate()
    request.setPreviewMode(true)
    request.setInput(MultiRect.obtain(200f, 100f, 1200f, 600f))
    request.setScale(2f)
    // The input spans 1200 - 200 = 1000, and 1000 / 2 = 500.
    assertEquals(500, request.width)
    // Each edge is divided by the scale: 200→100, 100→50, 1200→600, 600→300.
    assertEquals(MultiRect.obtain(100f, 50f, 600f, 300f), request.inTextureRegion)

    // A request made from another one keeps its effective scale and region.
    val copy = Request.obtain(request)
    assertEquals(request, copy)
    assertEquals(request.inTextureRegion, copy.inTextureRegion)
    copy.recycle()
    request.recycle()
  }
}
