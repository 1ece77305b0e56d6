package ly.img.android.device

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Stand-in for the device's media stack, a host part that is not rebuilt, on top of Robolectric's
 * media shadows; a test or the example run lists [Extractor] and [Codec] in its
 * `@Config(shadows = ...)`. The extractor gives each sample of a file registered with [addVideo]
 * its time and sync flag and seeks to the sync sample at or before a time; an encoder hands out an
 * input surface and ends its output at the end of its input.
 */
object DeviceMedia {

  private const val FRAME_RATE = 30
  private const val SAMPLE_RATE = 44100
  private const val AUDIO_FRAME = 1024

  /** A compressed sample: its time, its MediaExtractor flags and its bytes. */
  class Sample(val timeUs: Long, val flags: Int, val data: ByteArray)

  private val samples = ConcurrentHashMap<MediaFormat, List<Sample>>()

  /**
   * Registers [uri] as the device decodes it: an H.264 video of [width]x[height] and [durationUs]
   * at 30 frames a second with a sync frame each second and, with [audio], a stereo AAC track at
   * 44.1 kHz. The samples of both tracks, in time order, share [bytes] (the file's) in even parts.
   *
   * @return the samples of the video track.
   */
  fun addVideo(context: Context, uri: Uri, width: Int, height: Int, durationUs: Long, audio: Boolean, bytes: ByteArray): List<Sample> {
    val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
    video.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
    val sound = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 2)
    val times = (0 until durationUs * FRAME_RATE / 1_000_000).map {
      Triple(video, it * 1_000_000 / FRAME_RATE, if (it % FRAME_RATE == 0L) MediaExtractor.SAMPLE_FLAG_SYNC else 0)
    } + (if (audio) 0 until durationUs * SAMPLE_RATE / AUDIO_FRAME / 1_000_000 else LongRange.EMPTY).map {
      Triple(sound, it * AUDIO_FRAME * 1_000_000 / SAMPLE_RATE, MediaExtractor.SAMPLE_FLAG_SYNC)
    }
    val sorted = times.sortedBy { it.second }
    val tracks = sorted.mapIndexed { i, (format, time, flags) ->
      format to Sample(time, flags, bytes.copyOfRange((i.toLong() * bytes.size / sorted.size).toInt(), ((i + 1L) * bytes.size / sorted.size).toInt()))
    }.groupBy({ it.first }, { it.second })
    for ((format, track) in tracks) {
      val largest = track.maxOf { it.data.size }
      format.setLong(MediaFormat.KEY_DURATION, durationUs)
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, largest)
      // The device's decoder takes the largest sample.
      ShadowMediaCodec.addDecoder(format.getString(MediaFormat.KEY_MIME), ShadowMediaCodec.CodecConfig(largest, largest) { input, output -> output.put(input) })
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), format, ByteArray(0))
      samples[format] = track
    }
    return tracks[video].orEmpty()
  }

  @Implements(MediaExtractor::class)
  class Extractor : ShadowMediaExtractor() {
    private var track = emptyList<Sample>()
    private var index = 0

    @Implementation
    override fun selectTrack(index: Int) {
      super.selectTrack(index)
      track = samples[getTrackFormat(index)].orEmpty()
      this.index = 0
    }

    @Implementation
    override fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
      val data = track.getOrNull(index)?.data ?: return -1
      buffer.limit(offset + data.size).position(offset)
      buffer.put(data).position(offset)
      return data.size
    }

    @Implementation
    override fun advance() = ++index < track.size

    @Implementation
    protected fun getSampleTime() = track.getOrNull(index)?.timeUs ?: -1

    @Implementation
    protected fun getSampleFlags() = track.getOrNull(index)?.flags ?: -1

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
      index = track.indexOfLast { it.timeUs <= timeUs && it.flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0 }.coerceAtLeast(0)
    }
  }

  @Implements(MediaCodec::class)
  class Codec : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec

    @Implementation
    protected fun createInputSurface() = Surface(SurfaceTexture(0))

    @Implementation
    protected fun signalEndOfInputStream() {
      codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }
  }
}
