/*
 * Declares a chainable builder. Each setter returns the builder, so input rectangle, scale,
 * preview mode and transformation matrix can be set in one expression before build() produces an
 * OperatorInfo.
 */
package ly.img.android.pesdk.backend.operator.rox.api;

import ly.img.android.result.pool.MultiRect;
import ly.img.android.result.pool.MultiRectMatrix;
import ly.img.android.result.pool.Nestable;

import org.jetbrains.annotations.NotNull;

public interface OperatorBuilder extends Nestable {
  @NotNull
  OperatorInfo build();

  @NotNull
  OperatorBuilder setInput(@NotNull MultiRect sourceRect);

  @NotNull
  OperatorBuilder setScale(float scale);

  @NotNull
  OperatorBuilder setPreviewMode(boolean previewMode);

  @NotNull
  OperatorBuilder setTransformation(@NotNull MultiRectMatrix matrix);
}
