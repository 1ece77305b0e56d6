/*
 * Tests how EditorShowState places a 400 x 200 image on the stage. With a 200 x 200 stage the
 * image must fit centred at zoom 1. An explicit transform must move a chosen image point to a
 * stage point at a new zoom, and fit mode must bring the zoom back to 1. The helper center maps
 * the image's centre through the current transformation to find where it lands.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.net.Uri
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.sdk.PhotoEditorSettingsList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EditorShowStateTest {

  @get:Rule
  val folder = TemporaryFolder()

  /**
   * (200, 100) is the centre of the 400 x 200 image; the transformation obtained here is recycled
   * after mapping.
   */
  private fun center(showState: EditorShowState) = floatArrayOf(200f, 100f).also { point ->
    showState.obtainTransformation().apply { mapPoints(point) }.recycle()
  }

  @Test
  fun stageFitsTheImageAndTransformPansAndZooms() {
    val list = PhotoEditorSettingsList()
    list.getState(LoadSettings::class).sourceUri = Uri.fromFile(folder.newFile().also { file ->
      file.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    })
    val handler = EditorStateHandler(RuntimeEnvironment.getApplication(), list)
    // The source is loaded first, so the image size is known before the stage rect is set.
    handler[LoadState::class].loadSource()
    val showState = handler[EditorShowState::class]

    // A 400 x 200 image on a 200 x 200 stage fits at half size, its centre on the stage centre.
    showState.setStageRect(0, 0, 200, 200)
    assertArrayEquals(floatArrayOf(100f, 100f), center(showState), 0.01f)
    // Zoom 1 stands for the fitted state, not for one image pixel per stage pixel.
    assertEquals(1f, showState.getZoom(), 0.001f)
    // Setting the stage rect must dispatch the transformation event.
    assertTrue(handler.hasEvent("EditorShowState.TRANSFORMATION"))

    // Image point (200, 100) must land on stage point (50, 60); the zoom reads 2 because the
    // fitting scale is 200 / 400 = 0.5 and a scale of 1 is twice that.
    showState.setTransform(1f, floatArrayOf(200f, 100f), floatArrayOf(50f, 60f))
    assertArrayEquals(floatArrayOf(50f, 60f), center(showState), 0.01f)
    assertEquals(2f, showState.getZoom(), 0.001f)

    showState.setFitMode(true)
    // Fit mode returns the zoom to 1.
    assertEquals(1f, showState.getZoom(), 0.001f)
  }
}
