/*
 * Runs the photo editor's headless export from a settings list whose source is a 300 x 200 JPEG.
 * It checks the size and format of what gets written for temporary, user and gallery outputs. It
 * checks that a failed export does not keep the render lock, and that a state handler reports
 * modifications only after a setting changes. Export completion is reported through a callback, so
 * the helper idles the main looper in a loop until that callback has given a Uri or a minute has
 * passed.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import java.io.File
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.sdk.PhotoEditorSettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorSaveStateTest {

  @get:Rule
  val folder = TemporaryFolder()

  private val context = RuntimeEnvironment.getApplication()

  /**
   * Each call writes a new 300 x 200 JPEG as the source, then applies configure; the cast requires
   * the photo list's SaveSettings to be a PhotoEditorSaveSettings.
   */
  private fun settingsList(configure: PhotoEditorSaveSettings.() -> Unit) = PhotoEditorSettingsList().also { list ->
    val source = folder.newFile()
    source.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    list.getState(LoadSettings::class).sourceUri = Uri.fromFile(source)
    (list.getState(SaveSettings::class) as PhotoEditorSaveSettings).configure()
  }

  /** Runs the headless export to its end and returns the written Uri. */
  private fun export(list: PhotoEditorSettingsList): Uri {
    var result: Uri? = null
    // A null Uri becomes Uri.EMPTY so the wait loop still ends when the callback gives no Uri.
    list.getOrCreateState(EditorSaveState::class.java).export(context) { _, _, uri -> result = uri ?: Uri.EMPTY }
    val end = System.currentTimeMillis() + 60_000
    // The main looper is idled on each pass so that any work posted to it can run while the export
    // proceeds.
    while (result == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    // If the minute passes without a callback, result is still null and this throws.
    return result!!
  }

  /**
   * Reads only the header, giving the MIME type and dimensions without decoding pixels.
   */
  private fun decodeBounds(uri: Uri) = BitmapFactory.Options().also {
    it.inJustDecodeBounds = true
    context.contentResolver.openInputStream(uri)!!.use { stream -> BitmapFactory.decodeStream(stream, null, it) }
  }

  @Test
  fun headlessExportWritesTheSourceSizeInTheChosenFormatAndPlace() {
    // The default temporary output is expected to be a JPEG at the source size.
    val jpeg = decodeBounds(export(settingsList { setTempOutput() }))
    assertEquals("image/jpeg", jpeg.outMimeType)
    assertEquals(300 to 200, jpeg.outWidth to jpeg.outHeight)

    val target = Uri.fromFile(folder.newFile("out.png"))
    val png = settingsList {
      setUserOutput(target)
      setImageExportFormat(ImageExportFormat.PNG)
    }
    // With a user output the callback must report exactly the target Uri.
    assertEquals(target, export(png))
    val written = decodeBounds(target)
    assertEquals("image/png", written.outMimeType)
    assertEquals(300 to 200, written.outWidth to written.outHeight)

    // A gallery export must report some Uri other than Uri.EMPTY.
    val gallery = export(settingsList { setGalleryOutput("Edits") })
    assertNotEquals(Uri.EMPTY, gallery)
    // single() also asserts that exactly one row was inserted.
    val inserted = shadowOf(context.contentResolver).insertStatements.single()
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserted.uri)
    // The display name must be img_ followed by digit groups of 4, 2, 2, 2, 2 and 2 separated by
    // underscores, with a .jpg ending.
    assertTrue(inserted.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        .matches(Regex("img_\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.jpg")))
  }

  @Test
  fun aFailedExportLeavesTheNextRenderFree() {
    // An output in a folder that isn't there fails the export on its thread.
    settingsList { setUserOutput(Uri.fromFile(File(folder.root, "gone/out.jpg"))) }
        .getOrCreateState(EditorSaveState::class.java).export(context) { _, _, _ -> }
    // If the failed export still held the render lock, this thread would block on acquire and
    // still be alive after the 30 s loop.
    val next = Thread { ThreadUtils.acquireRenderLock(); ThreadUtils.releaseRenderLock() }.apply { isDaemon = true; start() }
    val end = System.currentTimeMillis() + 30_000
    while (next.isAlive && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    assertFalse(next.isAlive)
  }

  @Test
  fun onlyChangesNeedAnExport() {
    // A handler over an untouched list must report no modifications; setting a background colour
    // is enough to count as one.
    val handler = EditorStateHandler(context, settingsList { })
    assertFalse(handler.hasModifications())
    handler[LayerListSettings::class].backgroundColor = floatArrayOf(1f, 1f, 1f, 1f)
    assertTrue(handler.hasModifications())
  }
}
