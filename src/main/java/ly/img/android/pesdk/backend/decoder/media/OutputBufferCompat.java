package ly.img.android.pesdk.backend.decoder.media;

import android.media.MediaCodec;
import android.os.Build;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * The output buffers of a codec on every API level. The codec's buffers are first read on
 * {@link #get(int)}, so it can be built before the codec starts.
 */
public class OutputBufferCompat {
  private final MediaCodec codec;
  private ByteBuffer[] buffers = null;

  public OutputBufferCompat(MediaCodec codec) {
    this.codec = codec;
  }

  @Nullable
  @SuppressWarnings("deprecation")
  public ByteBuffer get(int index) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return codec.getOutputBuffer(index);
    }
    if (buffers == null) {
      buffers = codec.getOutputBuffers();
    }
    return buffers[index];
  }

  /**
   * Reads the buffer array again on the next {@link #get(int)}.
   */
  public void refresh() {
    buffers = null;
  }
}
