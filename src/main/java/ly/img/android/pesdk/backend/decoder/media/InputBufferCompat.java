package ly.img.android.pesdk.backend.decoder.media;

import android.media.MediaCodec;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * The input buffers of a codec. A buffer is first read on {@link #get(int)}, so it can be built
 * before the codec starts.
 */
public class InputBufferCompat {
  private final MediaCodec codec;

  public InputBufferCompat(MediaCodec codec) {
    this.codec = codec;
  }

  @Nullable
  public ByteBuffer get(int index) {
    return codec.getInputBuffer(index);
  }
}
