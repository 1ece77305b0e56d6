package ly.img.android.pesdk.backend.decoder.media;

import android.media.MediaCodec;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * The output buffers of a codec. A buffer is first read on {@link #get(int)}, so it can be built
 * before the codec starts.
 */
public class OutputBufferCompat {
  private final MediaCodec codec;

  public OutputBufferCompat(MediaCodec codec) {
    this.codec = codec;
  }

  @Nullable
  public ByteBuffer get(int index) {
    return codec.getOutputBuffer(index);
  }

  /**
   * Nothing to read again: the codec hands out each buffer by its index.
   */
  public void refresh() {
  }
}
