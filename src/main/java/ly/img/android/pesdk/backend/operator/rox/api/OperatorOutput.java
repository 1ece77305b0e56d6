package ly.img.android.pesdk.backend.operator.rox.api;

import android.graphics.Bitmap;

import ly.img.android.playback.GlTexture;
import ly.img.android.result.pool.Nestable;

import org.jetbrains.annotations.NotNull;

public interface OperatorOutput extends Nestable {
  boolean isTextureValid();

  @NotNull
  GlTexture getSource();

  @NotNull
  Bitmap getBitmap();

  /**
   * Forms an operator output can take: none, a Bitmap or a GlTexture.
   */
  enum OutputKind {
    None, Bitmap, GlTexture
  }
}
