/*
 * Checks when `FilterPreviewView` draws, based on the static preview texture of
 * `RoxLoadOperation`. While that texture is null, a frame only clears and the draw request stays
 * pending. Once a texture is set, a frame draws and clears the request. The LUT image is served
 * through a content Uri on the shadow resolver, whose counter shows that a second frame with the
 * same filter reads the LUT no more.
 */
package ly.img.android.pesdk.ui.panels

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.filter.LutFilter
import ly.img.android.pesdk.backend.operator.roxoperator.RoxLoadOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilterPreviewViewTest {

  @Test
  fun drawsOnceTheSourceIsThereAndUploadsTheLutOncePerFilter() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val lutUri = Uri.parse("content://test.filter/preview_lut.png")
    // A 64×64 PNG; its bytes are served again on every read.
    val lut = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    var lutReads = 0
    // Each open of the Uri counts one read and gets a fresh stream over the same bytes.
    shadowOf(activity.contentResolver).registerInputStreamSupplier(lutUri) { lutReads++; ByteArrayInputStream(lut.toByteArray()) }
    val view = FilterPreviewView(activity)
    activity.setContentView(view)
    view.setFilter(LutFilter("test_lut", ImageSource.create(lutUri), 8, 8, 64))

    // No source yet: only cleared, the request stays.
    RoxLoadOperation.previewTexture = null
    view.drawFrame()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(view.isDrawRequested)
    assertEquals(0, lutReads)

    // With a texture present, the first frame draws and uploads the LUT.
    RoxLoadOperation.previewTexture = GlFrameBufferTexture(72, 72)
    view.drawFrame()
    // Snapshot after the first drawing frame; the second frame must not add reads.
    val reads = lutReads
    view.drawFrame()
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(view.isDrawRequested)
    assertTrue(reads > 0)
    assertEquals(reads, lutReads)
    // The texture is static, so it is cleared for the tests that follow.
    RoxLoadOperation.previewTexture = null
  }
}
