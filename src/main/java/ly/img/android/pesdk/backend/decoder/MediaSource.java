package ly.img.android.pesdk.backend.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.ByteBuffer;

import ly.img.android.AppContextProvider;
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat;
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat;

/**
 * One track of a media file, read through a MediaExtractor: compressed samples as they are, or
 * decoded raw data.
 */
public class MediaSource {

  protected static final long TIMEOUT_US = 10000;

  /**
   * Receives one chunk of decoded data.
   */
  public interface RawDataListener {
    void onRawData(MediaCodec.BufferInfo info, byte[] data);
  }

  protected final Uri uri;
  private final String mimePrefix;

  private MediaExtractor extractor = null;
  private int trackIndex = -1;
  private MediaFormat format = null;
  private volatile boolean playing = false;

  private MediaCodec rawDecoder = null;
  private InputBufferCompat rawInputBuffers;
  private OutputBufferCompat rawOutputBuffers;
  private final MediaCodec.BufferInfo rawInfo = new MediaCodec.BufferInfo();
  private MediaFormat rawFormat = null;
  private boolean rawInputDone = false;
  private boolean rawOutputDone = false;

  /**
   * @param mimePrefix the kind of track to read, "video/" or "audio/"; the first one is taken.
   */
  protected MediaSource(Uri uri, String mimePrefix) {
    this.uri = uri;
    this.mimePrefix = mimePrefix;
    getExtractor();
  }

  /**
   * Opens the extractor with the track selected; after {@link #release()} it opens again.
   */
  protected synchronized MediaExtractor getExtractor() {
    if (extractor == null) {
      extractor = new MediaExtractor();
      try {
        extractor.setDataSource(AppContextProvider.getAppContext(), uri, null);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
          MediaFormat trackFormat = extractor.getTrackFormat(i);
          String mime = trackFormat.getString(MediaFormat.KEY_MIME);
          if (mime != null && mime.startsWith(mimePrefix)) {
            trackIndex = i;
            format = trackFormat;
            extractor.selectTrack(i);
            break;
          }
        }
      } catch (IOException | RuntimeException e) {
        Log.w("MediaSource", "Can't read " + uri + ": " + e);
      }
    }
    return extractor;
  }

  /**
   * @return true if the file has a track of this kind.
   */
  protected boolean hasTrack() {
    getExtractor();
    return trackIndex >= 0;
  }

  @Nullable
  public MediaFormat getFormat() {
    getExtractor();
    return format;
  }

  /**
   * @return an integer of the track format (a float one rounded), or the fallback.
   */
  protected int getInteger(String key, int fallback) {
    MediaFormat format = getFormat();
    if (format == null || !format.containsKey(key)) {
      return fallback;
    }
    try {
      return format.getInteger(key);
    } catch (ClassCastException e) {
      return Math.round(format.getFloat(key));
    }
  }

  /**
   * @return a buffer that holds the largest sample of the track.
   */
  public ByteBuffer createSampleBuffer() {
    return ByteBuffer.allocateDirect(getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024));
  }

  /**
   * Reads the next compressed sample into the buffer. At the end of the track the info gets no
   * data and the end-of-stream flag.
   */
  public synchronized void pullNextSampleData(ByteBuffer buffer, MediaCodec.BufferInfo info) {
    MediaExtractor extractor = getExtractor();
    int size = extractor.readSampleData(buffer, 0);
    if (size < 0) {
      info.set(0, 0, info.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    } else {
      boolean sync = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
      info.set(0, size, extractor.getSampleTime(), sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
      extractor.advance();
    }
  }

  /**
   * Decodes until the next chunk of raw data and hands it to the listener.
   *
   * @return false once the end of the track is reached.
   */
  public synchronized boolean pullNextRawData(RawDataListener listener) {
    MediaCodec decoder;
    try {
      decoder = getRawDecoder();
    } catch (IOException e) {
      Log.e("MediaSource", "No decoder for " + uri, e);
      return false;
    }
    MediaExtractor extractor = getExtractor();
    while (!rawOutputDone) {
      if (!rawInputDone) {
        int inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
        if (inputIndex >= 0) {
          ByteBuffer inputBuffer = rawInputBuffers.get(inputIndex);
          int size = inputBuffer != null ? extractor.readSampleData(inputBuffer, 0) : -1;
          if (size < 0) {
            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            rawInputDone = true;
          } else {
            decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
            extractor.advance();
          }
        }
      }
      int outputIndex = decoder.dequeueOutputBuffer(rawInfo, TIMEOUT_US);
      if (outputIndex >= 0) {
        rawOutputDone = (rawInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        byte[] data = null;
        ByteBuffer outputBuffer = rawOutputBuffers.get(outputIndex);
        if (rawInfo.size > 0 && outputBuffer != null) {
          data = new byte[rawInfo.size];
          outputBuffer.position(rawInfo.offset);
          outputBuffer.limit(rawInfo.offset + rawInfo.size);
          outputBuffer.get(data);
        }
        decoder.releaseOutputBuffer(outputIndex, false);
        if (data != null) {
          listener.onRawData(rawInfo, data);
          return !rawOutputDone;
        }
      } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        rawOutputBuffers.refresh();
      } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        rawFormat = decoder.getOutputFormat();
      }
    }
    return false;
  }

  private MediaCodec getRawDecoder() throws IOException {
    if (rawDecoder == null) {
      MediaFormat format = getFormat();
      if (format == null) {
        throw new IOException("No track in " + uri);
      }
      MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      decoder.configure(format, null, null, 0);
      decoder.start();
      rawInputBuffers = new InputBufferCompat(decoder);
      rawOutputBuffers = new OutputBufferCompat(decoder);
      rawDecoder = decoder;
    }
    return rawDecoder;
  }

  /**
   * @return the format of the raw data, once the decoder has reported it, else the track format.
   */
  protected MediaFormat getRawFormat() {
    return rawFormat != null ? rawFormat : getFormat();
  }

  /**
   * @param mode one of the MediaExtractor SEEK_TO_ modes.
   */
  public synchronized void seekTo(long timeInMicroseconds, int mode) {
    getExtractor().seekTo(timeInMicroseconds, mode);
    if (rawDecoder != null) {
      rawDecoder.flush();
    }
    rawInputDone = false;
    rawOutputDone = false;
  }

  public void play() {
    playing = true;
  }

  public void pause() {
    playing = false;
  }

  protected boolean isPlaying() {
    return playing;
  }

  /**
   * Frees the extractor and the decoder; a later read opens them again from the start.
   */
  public synchronized void release() {
    if (rawDecoder != null) {
      try {
        rawDecoder.stop();
      } catch (IllegalStateException e) {
        // Already stopped by an error.
      }
      rawDecoder.release();
      rawDecoder = null;
    }
    if (extractor != null) {
      extractor.release();
      extractor = null;
    }
    rawInputDone = false;
    rawOutputDone = false;
  }
}
