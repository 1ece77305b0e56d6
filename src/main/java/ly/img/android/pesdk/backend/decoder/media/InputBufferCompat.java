package ly.img.android.pesdk.backend.decoder.media;

import android.media.MediaCodec;
import android.os.Build;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * The input buffers of a codec on every API level. The codec's buffers are first read on
 * {@link #get(int)}, so it can be built before the codec starts.
 */
public class InputBufferCompat {
  private final MediaCodec codec;
  private ByteBuffer[] buffers = null;

  public InputBufferCompat(MediaCodec codec) {
    this.codec = codec;
  }

  @Nullable
  @SuppressWarnings("deprecation")
  public ByteBuffer get(int index) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return codec.getInputBuffer(index);
    }
    if (buffers == null) {
      buffers = codec.getInputBuffers();
    }
    return buffers[index];
  }
}
