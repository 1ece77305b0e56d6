package ly.img.android.pesdk.backend.decoder;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import ly.img.android.pesdk.backend.model.constant.DrawableStateSet;
import ly.img.android.result.ImageSize;
import ly.img.android.result.pool.MultiRect;

/**
 * Base of the decoders that turn a source into bitmaps and drawables.
 */
public abstract class Decoder {

  private volatile ImageSize size = null;

  /**
   * @return the size of the decoded source, decoded once and then cached.
   */
  public ImageSize getSize() {
    ImageSize size = this.size;
    if (size == null) {
      size = this.size = decodeSize();
    }
    return size;
  }

  /**
   * Drops the cached size, so the next {@link #getSize()} decodes it again.
   */
  protected void invalidateSize() {
    size = null;
  }

  protected abstract ImageSize decodeSize();

  /**
   * @param width the width of the bounds.
   * @param height the height of the bounds.
   * @param fitIntoBounds true to fit the whole image into the bounds, false to cover them.
   * @param state the state of a stateful drawable, or null.
   * @return the image, scaled with its aspect ratio kept.
   */
  public abstract Bitmap getBitmap(int width, int height, boolean fitIntoBounds, DrawableStateSet state);

  /**
   * @param bounds where the whole image is drawn.
   * @param region the part of the bounds that is returned.
   */
  public abstract Bitmap getBitmap(RectF bounds, RectF region);

  /**
   * @param slice the part of the image in image pixels.
   * @param sampleSize the factor the slice is scaled down by.
   */
  public abstract Bitmap getBitmap(MultiRect slice, int sampleSize);

  public abstract Drawable getDrawable();

  /**
   * @return true if the source draws at any size without losing detail.
   */
  public boolean isVector() {
    return false;
  }

  /**
   * The factor the image size is divided by to fit into (or cover) the bounds. For example, a
   * 1000x500 image fits into 100x100 with 10 and covers it with 5.
   */
  protected float calculateExactSample(float width, float height, boolean fitIntoBounds) {
    ImageSize size = getSize();
    float sampleX = size.width / width;
    float sampleY = size.height / height;
    return fitIntoBounds ? Math.max(sampleX, sampleY) : Math.min(sampleX, sampleY);
  }

  protected float calculateExactSample(int width, int height, boolean fitIntoBounds) {
    return calculateExactSample((float) width, (float) height, fitIntoBounds);
  }

  /**
   * @return the android.resource URI of the resource id, e.g. "android.resource://pkg/drawable/name".
   */
  public static Uri resourceToUri(Resources resources, int resourceId) {
    return new Uri.Builder()
        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority(resources.getResourcePackageName(resourceId))
        .appendPath(resources.getResourceTypeName(resourceId))
        .appendPath(resources.getResourceEntryName(resourceId))
        .build();
  }
}
