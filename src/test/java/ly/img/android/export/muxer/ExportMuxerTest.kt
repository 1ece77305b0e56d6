/*
 * Tests the export path under Robolectric. One test covers a MuxerWrapper that waits for each
 * registered encoder to add its track before it starts. Two tests cover an AudioEncoder that reads
 * audio from an AudioSource, runs it through a MediaCodec and writes it into that muxer. The fake
 * sources are tracks registered with the shadow media extractor, and the codecs copy each input
 * buffer to output unchanged, so the output file's bytes can be compared directly with the source
 * bytes. Each encoder run makes its calls in the same order: start, feedUntil, requestStop, then
 * finish on the muxer.
 */
package ly.img.android.export.muxer

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.nio.ByteBuffer
import ly.img.android.device.DeviceMedia
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ExportMuxerTest {

  @get:Rule
  val folder = TemporaryFolder()

  /**
   * Eight bytes shared by every fake track made through source and by the expected output of the
   * pass-through tests.
   */
  private val samples = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)

  /**
   * Registers one track with the given format and the eight sample bytes for a file Uri, so any
   * extractor that later opens that Uri finds it.
   */
  private fun source(name: String, format: MediaFormat): Uri {
    val uri = Uri.parse("file:///sdcard/$name")
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), format, samples)
    return uri
  }

  @Test
  fun muxerStartsOnceEveryEncoderHasItsTrackAndWritesTheSamples() {
    val output = folder.newFile("out.mp4")
    val muxer = MuxerWrapper(Uri.fromFile(output), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    // Two distinct plain objects are registered as the encoders; the test uses nothing but their
    // identity.
    val video = Any()
    val audio = Any()
    muxer.addEncoder(video)
    muxer.addEncoder(audio)
    // After the first of two registered encoders adds its track, the muxer must not have started
    // yet; the returned index is kept for writeSampleData.
    val track = muxer.addTrack(video, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16))
    assertFalse(muxer.isStarted)
    // The second encoder's track completes the set, so the muxer is started by this call.
    muxer.addTrack(audio, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
    assertTrue(muxer.isStarted)

    // set(offset 2, size 4, ...) selects samples[2..5], the values 3, 4, 5 and 6, which is exactly
    // what the file must hold afterwards.
    val info = MediaCodec.BufferInfo().apply { set(2, 4, 0, 0) }
    muxer.writeSampleData(track, ByteBuffer.wrap(samples), info)
    muxer.finish()
    assertArrayEquals(byteArrayOf(3, 4, 5, 6), output.readBytes())

    // A muxer that never got all its tracks wrote nothing, and its finish says so.
    val unstarted = MuxerWrapper(Uri.fromFile(folder.newFile("none.mp4")), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    // Only one encoder is registered and it never adds a track, so this muxer never starts.
    unstarted.addEncoder(video)
    assertThrows(IllegalStateException::class.java) { unstarted.finish() }
  }

  @Test
  fun audioEncoderEncodesThePcmOfTheSource() {
    // Both codecs pass their input through, in 4-byte buffers.
    val passThrough = ShadowMediaCodec.CodecConfig(4, 4) { input, output -> output.put(input) }
    // The same pass-through config serves as both the AAC decoder and the AAC encoder, so the
    // decoded PCM equals the track bytes and the encoded output equals that PCM.
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
    // The audio is taken from a VideoSource over the fake Uri rather than opened directly.
    val audioSource = AudioSource.create(VideoSource.create(source("pcm.mp4", format)))
    val output = folder.newFile("audio.mp4")
    val muxer = MuxerWrapper(Uri.fromFile(output), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    // The encoder is configured with the same format the fake track carries.
    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

    // The third argument is the start time; the next test passes 2_000_000_000 for the 2 s its
    // comment names, so it counts nanoseconds, and 0 starts at the beginning.
    val encoder = AudioEncoder(muxer, codec, 0, Long.MAX_VALUE, audioSource)
    encoder.start()
    // A Long.MAX_VALUE limit feeds the whole source in this one call before the stop is requested.
    encoder.feedUntil(Long.MAX_VALUE, true)
    encoder.requestStop()
    muxer.finish()
    // With both codecs passing data through, the file must hold the eight sample bytes unchanged.
    assertArrayEquals(samples, output.readBytes())
  }

  @Test
  @Config(shadows = [DeviceMedia.Extractor::class, DeviceMedia.Codec::class])
  fun audioEncoderStartingAtAnOffsetEncodesThePcmFromThere() {
    // 120 video and 172 sound samples of 4 bytes; 85 sound samples lie at 2 s or later.
    val uri = Uri.parse("file:///sdcard/sound.mp4")
    // The sample buffer is 292 * 4 bytes, which is 120 video plus 172 sound samples of 4 bytes
    // each.
    DeviceMedia.addVideo(RuntimeEnvironment.getApplication(), uri, 16, 16, 4_000_000, true, ByteArray(292 * 4))
    // Only an encoder is added to ShadowMediaCodec here; the test's Config installs the
    // DeviceMedia extractor and codec shadows for the rest.
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4, 4) { input, output -> output.put(input) })
    val output = folder.newFile("late.mp4")
    val muxer = MuxerWrapper(Uri.fromFile(output), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

    // A start of 2_000_000_000 ns, that is 2 s, should skip every sound sample before that time.
    val encoder = AudioEncoder(muxer, codec, 2_000_000_000, Long.MAX_VALUE, AudioSource.create(VideoSource.create(uri)))
    encoder.start()
    encoder.feedUntil(Long.MAX_VALUE, true)
    encoder.requestStop()
    muxer.finish()
    // 85 sound samples at or after 2 s, times 4 bytes, gives the expected 340 bytes.
    assertEquals(85L * 4, output.length())
  }
}
