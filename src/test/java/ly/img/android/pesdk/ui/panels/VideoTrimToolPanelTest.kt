/*
 * Drives the video editor's trim tool through `withEditor`. The first test registers a 65 s AVC
 * track with `ShadowMediaExtractor`, opens the tool (index 0, where trim sits) and checks the time
 * labels and the play/pause toggle. It then drags the `TrimSlider` handles with synthetic touches
 * and compares `TrimSettings` with the saved settings list. The second test uses the `DeviceMedia`
 * shadows to decode a 10 s video onto a faked surface. It checks that a seek while paused shows
 * the frame at the new time and that playing again goes on from there. Loading and playback run
 * off the main thread, so both tests poll.
 */
package ly.img.android.pesdk.ui.panels

import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton
import ly.img.android.device.DeviceMedia
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.activity.showSurface
import ly.img.android.pesdk.ui.activity.withEditor
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.result.EditorResult
import ly.img.android.sdk.VideoEditorSettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoTrimToolPanelTest {

  /**
   * Key under which the media is registered with the shadows, and the editor's source.
   */
  private val source = Uri.parse("file:///sdcard/trim.mp4")

  /**
   * Same polling as in `EditorActivityTest`: runs the main looper and sleeps 5 ms, for at most 60
   * s.
   */
  private fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  /**
   * A single-pointer event at `x`, centred vertically, with down time and event time the same
   * instant.
   */
  private fun touch(view: View, action: Int, x: Float) {
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, view.height / 2f, 0))
  }

  /**
   * Only one move event, so the slider must follow the whole distance in a single step.
   */
  private fun drag(view: View, fromX: Float, toX: Float) {
    touch(view, MotionEvent.ACTION_DOWN, fromX)
    touch(view, MotionEvent.ACTION_MOVE, toX)
    touch(view, MotionEvent.ACTION_UP, toX)
  }

  @Test
  fun trimToolShowsTheTimesPlaysAndPausesAndItsHandlesSetTheSavedRange() {
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16)
    // `KEY_DURATION` is in microseconds, so 65_000_000 is 65 s, shown as "1:05".
    format.setLong(MediaFormat.KEY_DURATION, 65_000_000)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), source), format, ByteArray(8))
    withEditor(VideoEditorSettingsList().apply {
      getState(LoadSettings::class).sourceUri = source
      getState(SaveSettings::class).outputMode = OutputMode.EXPORT_ONLY_SETTINGS_LIST
    }) { editor ->
      val videoState = editor.stateHandler[VideoState::class]
      // The duration is known only after the extractor has been read on another thread.
      idleUntil { videoState.duration > 0 }

      editor.findViewById<ViewGroup>(R.id.toolList).getChildAt(0).performClick()
      // The slider maps pixels to times, so the test waits until the panel has been laid out with
      // a width.
      idleUntil { editor.stateHandler[UiStateMenu::class].currentPanel.view?.width ?: 0 > 0 }
      val panel = editor.stateHandler[UiStateMenu::class].currentPanel
      assertTrue(panel is VideoTrimToolPanel)
      val view = panel.view!!
      assertEquals("1:05", view.findViewById<TextView>(R.id.duration).text.toString())
      assertEquals("0:00", view.findViewById<TextView>(R.id.currentTime).text.toString())

      val toggle = view.findViewById<ToggleButton>(R.id.playPauseToggle)
      // No assumption about autoplay: one click flips the state. Afterwards the toggle is checked
      // exactly when the video was running before, so checked means paused.
      val running = videoState.isVideoRunning
      toggle.performClick()
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(!running, videoState.isVideoRunning)
      assertEquals(running, toggle.isChecked)
      // The second click flips the state back at once, without running the looper.
      toggle.performClick()
      assertEquals(running, videoState.isVideoRunning)

      val slider = (view as ViewGroup).getChildAt(0) as TrimSlider
      val left = slider.paddingLeft.toFloat()
      val right = (slider.width - slider.paddingRight).toFloat()
      val trim = editor.stateHandler[TrimSettings::class]
      // Nanoseconds per pixel of track, used as the tolerance for pixel-placed times; for a 650 px
      // track it is 65e9 / 650 = 1e8 ns, or 0.1 s.
      val pixel = 65_000_000_000.0 / (right - left)
      // A handle stops inside the duration and a second away from the other one.
      drag(slider, right + 4, right * 2)
      assertEquals(65_000_000_000L, trim.endTimeInNanoseconds)
      // The start handle moves to the middle: 65 s / 2 = 32.5 s, within a pixel.
      drag(slider, left - 4, (left + right) / 2)
      assertEquals(32_500_000_000.0, trim.startTimeInNanoseconds.toDouble(), pixel)
      // The end handle dragged onto the left edge stops 1 s after the start.
      drag(slider, right + 4, left)
      assertEquals(trim.startTimeInNanoseconds + 1_000_000_000L, trim.endTimeInNanoseconds)
      // The start handle, grabbed 4 px left of the middle, is dragged right and stops 1 s before
      // the end. That leaves a range of 1 s, shown as "0:01".
      drag(slider, (left + right) / 2 - 4, right * 2)
      assertEquals(trim.endTimeInNanoseconds - 1_000_000_000L, trim.startTimeInNanoseconds)
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals("0:01", view.findViewById<TextView>(R.id.duration).text.toString())

      // The output mode is `EXPORT_ONLY_SETTINGS_LIST`, so saving returns the settings list
      // without rendering.
      editor.findViewById<View>(R.id.saveButton).performClick()
      idleUntil { editor.isFinishing }
      val saved = EditorResult(shadowOf(editor).resultIntent).getSettingsList()!!.getState(TrimSettings::class)
      assertEquals(trim.startTimeInNanoseconds to trim.endTimeInNanoseconds, saved.startTimeInNanoseconds to saved.endTimeInNanoseconds)
      // Start stays at about 32.5 s, because the last drag could not move it while the end was
      // only 1 s ahead.
      assertEquals(32_500_000_000.0, saved.startTimeInNanoseconds.toDouble(), pixel)
    }
  }

  @Test
  @Config(shadows = [DeviceMedia.Extractor::class, DeviceMedia.Codec::class])
  fun aSeekWhilePausedShowsTheFrameAtThatTime() {
    // The video lasts 10 s; the drag below divides the playhead time by 10_000_000_000 ns.
    DeviceMedia.addVideo(RuntimeEnvironment.getApplication(), source, 64, 32, 10_000_000, false, ByteArray(3000))
    withEditor(VideoEditorSettingsList().apply {
      getState(LoadSettings::class).sourceUri = source
    }) { editor ->
      val videoState = editor.stateHandler[VideoState::class]
      // Runs the surface callbacks of the stage view, as `showSurface` does, so the editor has a
      // surface to draw frames on.
      showSurface(editor.findViewById(R.id.glGroundView))
      idleUntil { videoState.duration > 0 }
      editor.findViewById<ViewGroup>(R.id.toolList).getChildAt(0).performClick()
      idleUntil { editor.stateHandler[UiStateMenu::class].currentPanel.view?.width ?: 0 > 0 }
      val view = editor.stateHandler[UiStateMenu::class].currentPanel.view as ViewGroup
      val toggle = view.findViewById<ToggleButton>(R.id.playPauseToggle)
      // The video plays from the start; it is paused past 2 s.
      idleUntil { videoState.presentationTime > 2_000_000_000 }
      toggle.performClick()

      val slider = view.getChildAt(0) as TrimSlider
      val left = slider.paddingLeft.toFloat()
      val width = slider.width - slider.paddingRight - left
      // The drag starts at the playhead's x (time / 10 s × width) and ends at 70 % of the track,
      // which is 7 s.
      drag(slider, left + width * videoState.presentationTime / 10_000_000_000f, left + width * 0.7f)
      idleUntil { view.findViewById<TextView>(R.id.currentTime).text.toString() == "0:07" }
      assertEquals("0:07", view.findViewById<TextView>(R.id.currentTime).text.toString())
      // Tolerance is one frame at 30 fps.
      assertEquals(7_000_000_000.0, videoState.presentationTime.toDouble(), 1_000_000_000.0 / 30)

      // Played again, it goes on from there at once, not when the time since its start reaches 7 s.
      val played = System.nanoTime()
      toggle.performClick()
      idleUntil { videoState.presentationTime > 7_300_000_000 }
      // At least 0.3 s of video must play within 2 s of wall time.
      assertTrue(System.nanoTime() - played < 2_000_000_000)
    }
  }
}
