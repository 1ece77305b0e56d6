/*
 * Tests video export with Robolectric shadows from DeviceMedia and ExampleRun in place of the
 * platform extractor, codec and muxer. DeviceMedia.addVideo registers a clip under a Uri, and
 * `settings` builds a list that trims it to 1–3 s and writes to `target`. `export` runs a headless
 * export through EditorSaveState.startExport and polls the main looper until the callback fires.
 * The first test uses fast trim: it compares the output bytes with the trimmed samples, then makes
 * a second, VP8 export and checks the muxer's tracks. The second test saves from a running editor
 * without fast trim and checks the size the encoder was configured with.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.Surface
import android.view.View
import java.nio.ByteBuffer
import ly.img.android.device.DeviceMedia
import ly.img.android.example.ExampleRun
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.activity.showSurface
import ly.img.android.pesdk.ui.activity.withEditor
import ly.img.android.result.EditorResult
import ly.img.android.sdk.VideoEditorSettingsList
import ly.img.android.sdk.config.ConfigLoader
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
@Config(shadows = [DeviceMedia.Extractor::class, DeviceMedia.Codec::class, ExampleRun.Muxer::class])
class RoxSaverVideoTest {

  @get:Rule
  val folder = TemporaryFolder()

  private val context = RuntimeEnvironment.getApplication()
  private val source = Uri.parse("file:///sdcard/clip.mp4")
  /**
   * The value is lazy, so newFile runs inside a test, after the rule has created the folder.
   * TemporaryFolder throws if newFile is called before that.
   */
  private val target by lazy { Uri.fromFile(folder.newFile("out.mp4")) }

  /**
   * The settings of a 5 s video of 32x16 whose 1-3 s range goes to [target].
   */
  private fun settings(allowFastTrim: Boolean) = VideoEditorSettingsList().also { list ->
    list.getState(LoadSettings::class).sourceUri = source
    list.getState(TrimSettings::class).apply {
      // 1 s and 3 s, given in nanoseconds.
      startTimeInNanoseconds = 1_000_000_000
      endTimeInNanoseconds = 3_000_000_000
    }
    (list.getState(SaveSettings::class) as VideoEditorSaveSettings).apply {
      this.allowFastTrim = allowFastTrim
      outputMode = OutputMode.EXPORT_ALWAYS
      setUserOutput(target)
    }
  }

  private fun idleUntil(done: () -> Boolean) {
    // Gives up silently after 60 s, leaving the caller's assertions to report the failure.
    val end = System.currentTimeMillis() + 60_000
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  /**
   * Exports [settings] without an editor, as a host's headless export does.
   *
   * @return the export's Uri and the progress it reported.
   */
  private fun export(settings: VideoEditorSettingsList): Pair<Uri?, List<Float>> {
    val reported = mutableListOf<Float>()
    var result: Uri? = null
    settings.getOrCreateState(EditorSaveState::class.java).startExport(context, object : EditorSaveState.ExportCallback {
      override fun onExported(stateHandler: EditorStateHandler, sourceUri: Uri?, exportUri: Uri?) {
        // A null exportUri is mapped to Uri.EMPTY, so that a finished export still ends the wait
        // in idleUntil.
        result = exportUri ?: Uri.EMPTY
      }
    }, object : ProgressState.ProgressListener {
      override fun onProgress(progress: Float) {
        reported += progress
      }
    })
    idleUntil { result != null }
    // The Uri is null only if the wait timed out.
    return result to reported
  }

  @Test
  fun videoExportWithFastTrimCopiesTheTrimmedSamplesToTheChosenUri() {
    // A 5 s (5_000_000 µs) clip at 32x16. Each sample's bytes count up from 0, so the byte
    // comparison below also catches samples that are reordered or cut.
    val samples = DeviceMedia.addVideo(context, source, 32, 16, 5_000_000, false, ByteArray(600) { it.toByte() })
    val (result, reported) = export(settings(true))
    assertEquals(target, result)
    // Only samples whose time is in [1 s, 3 s) match the trim. The upper end is exclusive.
    val range = samples.filter { it.timeUs in 1_000_000 until 3_000_000 }
    // 60 samples lie in that 2 s window.
    assertEquals(60, range.size)
    // The output is exactly the window's sample data laid end to end, so fast trim copied the
    // samples without encoding them again.
    assertArrayEquals(range.flatMap { it.data.asList() }.toByteArray(), context.contentResolver.openInputStream(target)!!.readBytes())
    assertTrue(reported.isNotEmpty() && reported.all { it in 0f..1f })

    // A WebM file takes no H.264 or AAC samples: the same untouched, trimmed export with
    // video.codec vp8 encodes the frames as VP8 and the sound as Opus.
    val clip = Uri.parse("file:///sdcard/sound.mp4")
    DeviceMedia.addVideo(context, clip, 32, 16, 5_000_000, true, ByteArray(6000))
    for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_VP8, MediaFormat.MIMETYPE_AUDIO_OPUS)) {
      // Registers an encoder for each WebM format whose codec copies its input straight to its
      // output.
      ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(512, 512) { input, output -> output.put(input) })
    }
    // `tracks` is shared state on the muxer shadow. Clearing it leaves only the tracks of the next
    // export.
    ExampleRun.Muxer.tracks.clear()
    val webm = settings(true).also {
      it.getState(LoadSettings::class).sourceUri = clip
      // Applies the config export.force = true and export.video.codec = "vp8" to the list.
      ConfigLoader.readFrom(hashMapOf("export" to hashMapOf("force" to true, "video" to hashMapOf("codec" to "vp8")))).applyOn(it)
    }
    assertEquals(target, export(webm).first)
    // As a set, this checks which formats reached the muxer, not how many tracks each had.
    assertEquals(setOf(MediaFormat.MIMETYPE_VIDEO_VP8, MediaFormat.MIMETYPE_AUDIO_OPUS), ExampleRun.Muxer.tracks.map { it.getString(MediaFormat.KEY_MIME) }.toSet())
  }

  @Test
  fun videoExportFromTheEditorWithoutFastTrimEncodesFramesAtTheExportSize() {
    DeviceMedia.addVideo(context, source, 32, 16, 5_000_000, true, ByteArray(6000))
    var encoded: MediaFormat? = null
    // This AVC encoder produces no output. It only keeps the MediaFormat it is configured with, so
    // the test can read the encode size afterwards.
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(512, 512, object : ShadowMediaCodec.CodecConfig.Codec {
      override fun process(input: ByteBuffer, output: ByteBuffer) {}

      override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        encoded = format
      }
    }))
    // The editor needs its GL surface shown before the preview can play.
    withEditor(settings(false)) { editor ->
      showSurface(editor.findViewById(R.id.glGroundView))
      // The export starts while the preview plays.
      idleUntil { editor.stateHandler[VideoState::class].presentationTime > 1_000_000_000 }
      editor.findViewById<View>(R.id.saveButton).performClick()
      // The editor finishes once the export is done, and its result intent then carries the status
      // and Uri.
      idleUntil { editor.isFinishing }
      val result = EditorResult(shadowOf(editor).resultIntent)
      assertEquals(EditorResult.ResultStatus.EXPORT_DONE to target, result.getResultStatus() to result.getResultUri())
      // Frames were encoded at the clip's own 32x16.
      assertEquals(32 to 16, encoded!!.getInteger(MediaFormat.KEY_WIDTH) to encoded!!.getInteger(MediaFormat.KEY_HEIGHT))
    }
  }
}
