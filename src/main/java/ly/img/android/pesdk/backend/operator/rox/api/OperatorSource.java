package ly.img.android.pesdk.backend.operator.rox.api;

import ly.img.android.playback.GlTexture;
import ly.img.android.result.pool.Nestable;

import org.jetbrains.annotations.NotNull;

/**
 * Input stage of an operator; withSource returns an OperatorSource so calls chain.
 */
public interface OperatorSource extends Nestable {
  void setEnabled(boolean enable);

  /**
   * Set source input.
   */
  @NotNull
  OperatorSource withSource(@NotNull GlTexture glTexture);

  @NotNull
  OperatorOutput getOutput();
}
