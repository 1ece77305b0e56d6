package ly.img.android.pesdk.backend.decoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ly.img.android.AppContextProvider;
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat;
import ly.img.android.result.ImageSize;

/**
 * The video track of a file: its size, duration, frame rate, rotation and bit rate, thumbnails, and
 * a decoder that renders its frames onto a surface.
 */
public class VideoSource extends MediaSource {

  /**
   * False once the decoder has reached the end of its input, until a seek.
   */
  public volatile boolean inputAvailable = true;
  /**
   * False once the decoder has put out its last frame, until a seek.
   */
  public volatile boolean outputAvailable = true;

  private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
  private Surface surface = null;
  private MediaCodec currentDecoder = null;
  private InputBufferCompat inputBuffers = null;
  /**
   * Index into the decoders able to decode the track; a broken one is swapped for the next.
   */
  private int decoderIndex = 0;
  private volatile boolean decoderRunning = true;
  private long lastFramePresentationTimeInMicroseconds = 0;

  protected VideoSource(Uri uri) {
    super(uri, "video/");
  }

  public static VideoSource create(Uri uri) {
    return new VideoSource(uri);
  }

  /**
   * @return true if the file has a video track.
   */
  public boolean isSupportedVideoContainer() {
    return hasTrack();
  }

  public int getWidth() {
    return getInteger(MediaFormat.KEY_WIDTH, 0);
  }

  public int getHeight() {
    return getInteger(MediaFormat.KEY_HEIGHT, 0);
  }

  /**
   * @return the rotation in degrees the frames are meant to be shown with.
   */
  public int getRotation() {
    return getInteger(MediaFormat.KEY_ROTATION, 0);
  }

  /**
   * @return the frame rate, 30 if the file names none.
   */
  public int getFrameRate() {
    return getInteger(MediaFormat.KEY_FRAME_RATE, 30);
  }

  /**
   * @return the bit rate of the track, or else that of the whole file.
   */
  public int getBitRate() {
    int bitRate = getInteger(MediaFormat.KEY_BIT_RATE, 0);
    if (bitRate <= 0) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(AppContextProvider.getAppContext(), uri);
        String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        bitRate = value != null ? Integer.parseInt(value) : 0;
      } catch (RuntimeException e) {
        Log.w("VideoSource", "No bit rate for " + uri + ": " + e);
      } finally {
        releaseRetriever(retriever);
      }
    }
    return bitRate;
  }

  /**
   * @return the duration, or -1 if unknown.
   */
  public long getDurationInMicroseconds() {
    MediaFormat format = getFormat();
    return format != null && format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : -1;
  }

  /**
   * @return the frame size with the rotation.
   */
  public ImageSize getSize() {
    return hasTrack() ? new ImageSize(getWidth(), getHeight(), getRotation()) : ImageSize.EMPTY;
  }

  /**
   * @param timeInMicroseconds the time of the frame; the nearest key frame is taken.
   * @param maxSidePx the longest side of the thumbnail.
   * @return the frame, or null if it can't be read.
   */
  @Nullable
  public Bitmap getThumbnail(long timeInMicroseconds, int maxSidePx) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(AppContextProvider.getAppContext(), uri);
      Bitmap frame = retriever.getFrameAtTime(timeInMicroseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
      if (frame == null) {
        return null;
      }
      float scale = (float) maxSidePx / Math.max(frame.getWidth(), frame.getHeight());
      if (scale < 1f) {
        Bitmap scaled = Bitmap.createScaledBitmap(frame,
            Math.max(1, Math.round(frame.getWidth() * scale)),
            Math.max(1, Math.round(frame.getHeight() * scale)), true);
        if (scaled != frame) {
          frame.recycle();
        }
        frame = scaled;
      }
      return frame;
    } catch (RuntimeException e) {
      Log.w("VideoSource", "No thumbnail for " + uri + ": " + e);
      return null;
    } finally {
      releaseRetriever(retriever);
    }
  }

  private static void releaseRetriever(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException | RuntimeException e) {
      // Nothing left to free.
    }
  }

  public void setSurface(Surface surface) {
    this.surface = surface;
  }

  @Nullable
  public Surface getSurface() {
    return surface;
  }

  /**
   * @return false once no decoder is left that can decode the track.
   */
  public boolean isDecoderRunning() {
    return decoderRunning;
  }

  @Nullable
  public MediaCodec getCurrentDecoder() {
    return currentDecoder;
  }

  /**
   * The info of the last output buffer taken from the decoder.
   */
  public MediaCodec.BufferInfo getBufferInfo() {
    return bufferInfo;
  }

  /**
   * Notes the time of the last decoded frame, where a swapped decoder goes on.
   */
  public void setLastFramePresentationTimeInMicroseconds(long time) {
    lastFramePresentationTimeInMicroseconds = time;
  }

  /**
   * Creates and starts a decoder that renders onto the surface.
   */
  @NonNull
  public synchronized MediaCodec initDecoder(Surface surface) throws IOException {
    MediaFormat format = getFormat();
    if (format == null) {
      throw new IOException("No video track in " + uri);
    }
    String mime = format.getString(MediaFormat.KEY_MIME);
    List<String> names = getDecoderNames(mime);
    MediaCodec decoder;
    if (decoderIndex < names.size()) {
      decoder = MediaCodec.createByCodecName(names.get(decoderIndex));
    } else if (decoderIndex == 0) {
      decoder = MediaCodec.createDecoderByType(mime);
    } else {
      throw new IOException("No working decoder for " + mime);
    }
    decoder.configure(format, surface, null, 0);
    decoder.start();
    inputBuffers = new InputBufferCompat(decoder);
    inputAvailable = true;
    outputAvailable = true;
    currentDecoder = decoder;
    return decoder;
  }

  private static List<String> getDecoderNames(String mime) {
    List<String> names = new ArrayList<>();
    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (!info.isEncoder()) {
        for (String type : info.getSupportedTypes()) {
          if (type.equalsIgnoreCase(mime)) {
            names.add(info.getName());
          }
        }
      }
    }
    return names;
  }

  /**
   * Feeds the next sample into the decoder.
   *
   * @return 0 once the end of the track is queued, otherwise non-zero (negative if the decoder had
   * no free input buffer).
   */
  public synchronized int queueInput(MediaCodec decoder) {
    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
    if (index < 0) {
      return -1;
    }
    MediaExtractor extractor = getExtractor();
    ByteBuffer buffer = inputBuffers.get(index);
    int size = buffer != null ? extractor.readSampleData(buffer, 0) : -1;
    if (size < 0) {
      decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      return 0;
    }
    decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
    extractor.advance();
    return 1;
  }

  @Override
  public synchronized void seekTo(long timeInMicroseconds, int mode) {
    super.seekTo(timeInMicroseconds, mode);
    if (currentDecoder != null) {
      currentDecoder.flush();
    }
    inputAvailable = true;
    outputAvailable = true;
  }

  /**
   * Drops a decoder that failed for the next one able to decode the track, which goes on from the
   * last decoded frame. With none left, decoding stops.
   */
  public synchronized void swapBrokenDecoder() {
    releaseDecoder();
    decoderIndex++;
    MediaFormat format = getFormat();
    if (format == null || decoderIndex >= getDecoderNames(format.getString(MediaFormat.KEY_MIME)).size()) {
      decoderRunning = false;
    } else {
      seekTo(lastFramePresentationTimeInMicroseconds, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }
  }

  private void releaseDecoder() {
    MediaCodec decoder = currentDecoder;
    currentDecoder = null;
    if (decoder != null) {
      try {
        decoder.stop();
      } catch (IllegalStateException e) {
        // Already stopped by an error.
      }
      decoder.release();
    }
  }

  @Override
  public synchronized void release() {
    releaseDecoder();
    super.release();
  }
}
