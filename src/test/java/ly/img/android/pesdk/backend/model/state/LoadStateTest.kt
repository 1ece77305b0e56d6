/*
 * Tests LoadState's classification of sources. A text file must be broken in the photo editor. An
 * image must be unsupported, but not broken, in the video editor. A later load must replace the
 * result of an earlier one. One test loads directly through loadSource; the other triggers loading
 * by attaching a stage view to EditorShowState and then waits on the worker thread.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.net.Uri
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.sdk.PhotoEditorSettingsList
import ly.img.android.sdk.VideoEditorSettingsList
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
class LoadStateTest {

  @get:Rule
  val folder = TemporaryFolder()

  /**
   * Sets the source on the list before the handler is built, then loads it directly through
   * loadSource.
   */
  private fun load(list: StateHandler, uri: Uri): EditorStateHandler {
    list.getState(LoadSettings::class).sourceUri = uri
    return EditorStateHandler(RuntimeEnvironment.getApplication(), list).also { it[LoadState::class].loadSource() }
  }

  /**
   * Writes a 120 x 80 bitmap in the given format to a new file in the temporary folder.
   */
  private fun image(name: String, format: Bitmap.CompressFormat) = Uri.fromFile(folder.newFile(name).also { file ->
    file.outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
  })

  @Test
  fun textIsBrokenAndAnImageUnsupportedInTheVideoEditor() {
    val text = Uri.fromFile(folder.newFile("a.txt").also { it.writeText("no image") })
    val broken = load(PhotoEditorSettingsList(), text)
    assertEquals(LoadState.SourceType.BROKEN, broken[LoadState::class].sourceType)
    // A broken source must also dispatch the SOURCE_IS_BROKEN event.
    assertTrue(broken.hasEvent("LoadState.SOURCE_IS_BROKEN"))

    // A valid JPEG in the video editor must be reported as unsupported rather than broken, and no
    // video source may be set.
    val unsupported = load(VideoEditorSettingsList(), image("b.jpg", Bitmap.CompressFormat.JPEG))
    assertTrue(unsupported.hasEvent("LoadState.SOURCE_IS_UNSUPPORTED"))
    assertFalse(unsupported.hasEvent("LoadState.SOURCE_IS_BROKEN"))
    assertNull(unsupported[LoadState::class].videoSource)
  }

  @Test
  fun aLaterLoadReplacesWhatAnEarlierOneFound() {
    val handler = EditorStateHandler(RuntimeEnvironment.getApplication(), PhotoEditorSettingsList())
    val loadState = handler[LoadState::class]
    // A stage view whose render and export requests do nothing.
    val stage = object : EditorShowState.StageView {
      override fun requestRender() {}
      override fun requestExport() {}
    }
    // Detaches and reattaches the stage view. It then waits up to 10 s for a marker task added to
    // the worker after that, on the assumption that the load started by the stage view has
    // finished by the time the marker runs.
    fun show() = handler[EditorShowState::class].run {
      setStageView(null)
      setStageView(stage)
      val done = CountDownLatch(1)
      ThreadUtils.getWorker().addTask(object : ThreadUtils.Task("after load") { override fun run() = done.countDown() })
      done.await(10, TimeUnit.SECONDS)
    }
    // Shown first without a source, then again with one: the second showing loads it.
    show()
    // No source Uri has been set yet, so the first showing must leave the state broken.
    assertTrue(loadState.isBroken)
    handler[LoadSettings::class].sourceUri = image("c.png", Bitmap.CompressFormat.PNG)
    show()
    assertEquals(LoadState.SourceType.IMAGE, loadState.sourceType)

    // A later source that is no image leaves nothing of the earlier one.
    handler[LoadSettings::class].sourceUri = Uri.fromFile(folder.newFile("d.txt"))
    loadState.loadSource()
    assertTrue(loadState.isBroken)
    assertNull(loadState.imageSource)
  }
}
