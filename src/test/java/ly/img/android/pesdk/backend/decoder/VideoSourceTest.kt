/*
 * Tests VideoSource on a fake clip whose audio track precedes its video track. The source must
 * find the video track, round its frame rate and report its size rotated, and AudioSource must
 * find audio in the same clip. A Uri with no registered tracks must not count as a supported video
 * container.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaFormat
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoSourceTest {

  @Test
  fun findsTheVideoTrackAndShowsItRotated() {
    val uri = Uri.parse("file:///sdcard/clip.mp4")
    val dataSource = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri)
    // The audio track comes first, so the video track has to be looked for.
    ShadowMediaExtractor.addTrack(dataSource, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), ByteArray(16))
    // KEY_DURATION is in microseconds, so 5_000_000 is 5 s.
    ShadowMediaExtractor.addTrack(dataSource, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360).apply {
      setLong(MediaFormat.KEY_DURATION, 5_000_000L)
      setFloat(MediaFormat.KEY_FRAME_RATE, 29.97f)
      setInteger(MediaFormat.KEY_ROTATION, 90)
    }, ByteArray(16))

    val source = VideoSource.create(uri)
    assertTrue(source.isSupportedVideoContainer)
    // The frame rate is rounded.
    assertEquals(30, source.frameRate)
    // The size is shown rotated.
    assertEquals(360, source.size.width)
    assertEquals(640, source.size.height)
    // The audio track sits at index 0 and must still be found through the same source.
    assertTrue(AudioSource.create(source).hasAudio())

    // No track was registered for this Uri.
    assertFalse(VideoSource.create(Uri.parse("file:///sdcard/photo.jpg")).isSupportedVideoContainer)
  }
}
