package ly.img.android.pesdk.backend.operator.rox.saver

import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.sdk.VideoEditorSettingsList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RoxSaverVideoTest {

  @get:Rule
  val folder = TemporaryFolder()

  @Test
  fun videoExportWithFastTrimCopiesTheTrimmedSamplesToTheChosenUri() {
    val context = RuntimeEnvironment.getApplication()
    val samples = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
    val source = Uri.parse("file:///sdcard/clip.mp4")
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16)
    format.setLong(MediaFormat.KEY_DURATION, 5_000_000)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, source), format, samples)
    val target = Uri.fromFile(folder.newFile("out.mp4"))

    val list = VideoEditorSettingsList()
    list.getState(LoadSettings::class).sourceUri = source
    list.getState(TrimSettings::class).apply {
      startTimeInNanoseconds = 1_000_000_000
      endTimeInNanoseconds = 3_000_000_000
    }
    (list.getState(SaveSettings::class) as VideoEditorSaveSettings).apply {
      allowFastTrim = true
      setUserOutput(target)
    }

    val reported = mutableListOf<Float>()
    var result: Uri? = null
    list.getOrCreateState(EditorSaveState::class.java).startExport(context, object : EditorSaveState.ExportCallback {
      override fun onExported(stateHandler: EditorStateHandler, sourceUri: Uri?, exportUri: Uri?) {
        result = exportUri ?: Uri.EMPTY
      }
    }, object : ProgressState.ProgressListener {
      override fun onProgress(progress: Float) {
        reported += progress
      }
    })
    val end = System.currentTimeMillis() + 20000
    while (result == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    assertEquals(target, result)
    assertArrayEquals(samples, context.contentResolver.openInputStream(target)!!.readBytes())
    assertTrue(reported.isNotEmpty() && reported.all { it in 0f..1f })
  }
}
