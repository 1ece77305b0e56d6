package ly.img.android.pesdk.backend.operator.rox.saver

import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.Surface
import java.nio.ByteBuffer
import ly.img.android.device.DeviceMedia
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceMedia.Extractor::class, DeviceMedia.Codec::class])
class RoxSaverVideoTest {

  @get:Rule
  val folder = TemporaryFolder()

  private val context = RuntimeEnvironment.getApplication()
  private val source = Uri.parse("file:///sdcard/clip.mp4")
  private val target by lazy { Uri.fromFile(folder.newFile("out.mp4")) }
  private val reported = mutableListOf<Float>()

  /**
   * Exports the 1-3 s range of a 5 s video of 32x16.
   */
  private fun export(allowFastTrim: Boolean): List<DeviceMedia.Sample> {
    val samples = DeviceMedia.addVideo(context, source, 32, 16, 5_000_000, false, ByteArray(600) { it.toByte() })
    val list = VideoEditorSettingsList()
    list.getState(LoadSettings::class).sourceUri = source
    list.getState(TrimSettings::class).apply {
      startTimeInNanoseconds = 1_000_000_000
      endTimeInNanoseconds = 3_000_000_000
    }
    (list.getState(SaveSettings::class) as VideoEditorSaveSettings).apply {
      this.allowFastTrim = allowFastTrim
      setUserOutput(target)
    }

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
    return samples
  }

  @Test
  fun videoExportWithFastTrimCopiesTheTrimmedSamplesToTheChosenUri() {
    val samples = export(true)
    val range = samples.filter { it.timeUs in 1_000_000 until 3_000_000 }
    assertEquals(60, range.size)
    assertTrue(reported.isNotEmpty() && reported.all { it in 0f..1f })
    assertArrayEquals(range.flatMap { it.data.asList() }.toByteArray(), context.contentResolver.openInputStream(target)!!.readBytes())
  }

  @Test
  fun videoExportWithoutFastTrimEncodesFramesAtTheExportSize() {
    var encoded: MediaFormat? = null
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(512, 512, object : ShadowMediaCodec.CodecConfig.Codec {
      override fun process(input: ByteBuffer, output: ByteBuffer) {}

      override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        encoded = format
      }
    }))
    export(false)
    assertEquals(32 to 16, encoded!!.getInteger(MediaFormat.KEY_WIDTH) to encoded!!.getInteger(MediaFormat.KEY_HEIGHT))
  }
}
