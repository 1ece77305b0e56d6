/*
 * Tests ImageSource on real encoded files and on vector resources. A 200 x 100 red bitmap written
 * as JPEG and as PNG must report its format and size and decode at a requested size in both fit
 * and cover modes. A text file must still give a source, but an unsupported one with empty size
 * and no bitmap. It also covers drawing a framework vector drawable at 96 px, the fallback picture
 * for a missing resource, and how XmlDrawableDecoder orders the state sets of a selector.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import ly.img.android.pesdk.backend.decoder.vector.XmlDrawableDecoder
import ly.img.android.pesdk.backend.model.constant.DrawableStateSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageSourceTest {

  @get:Rule
  val folder = TemporaryFolder()

  private fun imageFile(name: String, format: Bitmap.CompressFormat): Uri {
    // Solid red, so any decoded pixel can be checked against red whatever scale the decoder picks.
    val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    val file = folder.newFile(name)
    file.outputStream().use { bitmap.compress(format, 95, it) }
    return Uri.fromFile(file)
  }

  @Test
  fun jpegAndPngLoadWithSizeFormatAndBitmapAtSize() {
    // The same checks run for each format, and each format is paired with the ImageFileFormat it
    // must report.
    for ((uri, format) in listOf(
      imageFile("a.jpg", Bitmap.CompressFormat.JPEG) to ImageFileFormat.JPEG,
      imageFile("a.png", Bitmap.CompressFormat.PNG) to ImageFileFormat.PNG
    )) {
      val source = ImageSource.create(uri)!!
      assertTrue(source.isSupportedImage)
      assertEquals(format, source.imageFormat)
      assertEquals(200, source.size.width)
      assertEquals(100, source.size.height)

      // Fitting into 50x50 keeps the aspect ratio; covering it fills the short side.
      val fit = source.getBitmap(50, 50, true, null as DrawableStateSet?)!!
      assertEquals(50, fit.width)
      assertEquals(25, fit.height)
      // The centre pixel is checked with margins because JPEG compression may shift the red
      // slightly.
      val pixel = fit.getPixel(25, 12)
      assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16)
      // Cover scales by max(0.25, 0.5) = 0.5, giving 100 x 50, so the shorter side fills 50.
      val cover = source.getBitmap(50, 50, false, null as DrawableStateSet?)!!
      assertEquals(100, cover.width)
      assertEquals(50, cover.height)
    }

    val text = File(folder.root, "a.txt").apply { writeText("no image") }
    // A file that is not an image still yields a non-null source; only a null Uri yields null.
    val broken = ImageSource.create(Uri.fromFile(text))!!
    assertFalse(broken.isSupportedImage)
    assertTrue(broken.size.isEmpty())
    assertNull(broken.getBitmap(50, 50, true, null as DrawableStateSet?))
    assertNull(ImageSource.create(null as Uri?))
  }

  @Test
  fun vectorResourceDrawsAtTheAskedSize() {
    // The framework's info icon: a filled circle in a 24x24 viewport.
    val source = ImageSource.create(android.R.drawable.ic_info)
    assertEquals(ImageFileFormat.VECTOR, source.imageFormat)
    // 96 px for a 24-unit viewport draws at 4 px per unit.
    val bitmap = source.getBitmap(96, 96, true, null as DrawableStateSet?)!!
    assertEquals(96, bitmap.width)
    assertEquals(96, bitmap.height)
    // The corner pixel lies outside the circle and is transparent; (48, 16) lies inside and is
    // fully opaque.
    assertEquals(0, Color.alpha(bitmap.getPixel(1, 1)))
    assertEquals(255, Color.alpha(bitmap.getPixel(48, 16)))

    // A resource that isn't there loads the broken-file picture.
    val missing = XmlDrawableDecoder(RuntimeEnvironment.getApplication().resources, 0x7f0effff).drawable
    // The fallback picture reports an intrinsic width of 48.
    assertEquals(48, missing.intrinsicWidth)
  }

  @Test
  fun stateListPutsTheEmptySetLast() {
    // A selector that only tells checked from unchecked: checked and enabled+checked look the
    // same, so one of them stays, before the empty set.
    val decoder = XmlDrawableDecoder(RuntimeEnvironment.getApplication().resources, android.R.drawable.btn_star)
    // Exactly two entries are expected, with the empty set last, after the state set that matches
    // everything.
    assertEquals(
      listOf(DrawableStateSet.ENABLED_CHECKED_STATE_SET, DrawableStateSet.EMPTY_STATE_SET),
      decoder.stateList!!.toList()
    )
  }
}
