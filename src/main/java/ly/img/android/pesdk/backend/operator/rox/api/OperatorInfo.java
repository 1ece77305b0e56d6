package ly.img.android.pesdk.backend.operator.rox.api;

import ly.img.android.result.pool.MultiRect;
import ly.img.android.result.pool.MultiRectMatrix;
import ly.img.android.result.pool.Nestable;

import org.jetbrains.annotations.NotNull;

/**
 * Result description of an operator: validity, pixel size, aspect ratio, format rect and bounds.
 */
public interface OperatorInfo extends Nestable {
  boolean isValid();

  int getWidth();

  int getHeight();

  float getRatio();

  @NotNull
  MultiRect getFormat();

  @NotNull
  MultiRectMatrix getBounds();
}
