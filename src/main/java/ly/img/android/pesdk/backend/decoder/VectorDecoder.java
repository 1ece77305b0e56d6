/*
 * Renders a drawable from a resource id or a content Uri at any requested pixel size. The
 * constructor used fixes the source, which subclasses read through sourceType, resourceId and
 * getInputStream. Each getBitmap overload turns its request into a layout size plus an optional
 * crop rectangle for the subclass's decodeAsBitmap.
 */
package ly.img.android.pesdk.backend.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

import ly.img.android.AppContextProvider;
import ly.img.android.pesdk.backend.model.constant.DrawableStateSet;
import ly.img.android.result.ImageSize;
import ly.img.android.result.pool.MultiRect;

/**
 * Base of the decoders that draw a drawable, from a resource or a Uri, at any size.
 */
public abstract class VectorDecoder extends Decoder {

  protected enum SourceType {
    RESOURCE, URI
  }

  private final Resources resources;
  protected final SourceType sourceType;
  protected final int resourceId;
  protected final Uri uri;

  public VectorDecoder(Resources resources, int resourceId) {
    this.resources = resources;
    this.sourceType = SourceType.RESOURCE;
    this.resourceId = resourceId;
    this.uri = null;
  }

  public VectorDecoder(Resources resources, Uri uri) {
    this.resources = resources;
    this.sourceType = SourceType.URI;
    this.resourceId = 0;
    this.uri = uri;
  }

  public Resources getResources() {
    return resources;
  }

  /**
   * Opens uri through the app context's content resolver, and the caller must close the returned
   * stream.
   */
  protected InputStream getInputStream() throws FileNotFoundException {
    return AppContextProvider.getAppContext().getContentResolver().openInputStream(uri);
  }

  /**
   * Draws the drawable laid out at width x height. With drawBounds, only that part of it is
   * returned.
   */
  protected abstract Bitmap decodeAsBitmap(int width, int height, RectF drawBounds, DrawableStateSet stateSet);

  /**
   * @return the state sets the drawable looks different in, or null if it is not stateful.
   */
  public abstract DrawableStateSet[] getStateList();

  public abstract boolean isStateful();

  /**
   * Frees the loaded drawable.
   */
  public abstract void recycle();

  @Override
  public boolean isVector() {
    return true;
  }

  @Override
  public Bitmap getBitmap(int width, int height, boolean fitIntoBounds, DrawableStateSet state) {
    ImageSize size = getSize();
    // With no known size, the requested width and height are used unscaled.
    if (size.isEmpty()) {
      return decodeAsBitmap(width, height, null, state);
    }
    // Dividing the size by the sample gives the layout size: 200x100 with sample 0.5 gives
    // 400x200, and Math.max keeps a side that rounds to 0 at 1 pixel.
    float sample = calculateExactSample(width, height, fitIntoBounds);
    return decodeAsBitmap(
        Math.max(1, Math.round(size.width / sample)),
        Math.max(1, Math.round(size.height / sample)),
        null,
        state
    );
  }

  @Override
  public Bitmap getBitmap(RectF bounds, RectF region) {
    // The region is copied so that offset leaves the caller's region unchanged. Bounds
    // (100,50,500,350) and region (150,80,250,180) give drawBounds (50,30,150,130) on a 400x300
    // layout.
    RectF drawBounds = new RectF(region);
    drawBounds.offset(-bounds.left, -bounds.top);
    return decodeAsBitmap(Math.round(bounds.width()), Math.round(bounds.height()), drawBounds, null);
  }

  @Override
  public Bitmap getBitmap(MultiRect slice, int sampleSize) {
    ImageSize size = getSize();
    // Both the slice and the size are divided by sampleSize. A size of 1000x800 and a slice of
    // (400,0,800,400) with sampleSize 4 give a 250x200 layout cropped to (100,0,200,100).
    RectF drawBounds = new RectF(
        slice.left / sampleSize, slice.top / sampleSize,
        slice.right / sampleSize, slice.bottom / sampleSize
    );
    return decodeAsBitmap(
        Math.max(1, size.width / sampleSize),
        Math.max(1, size.height / sampleSize),
        drawBounds,
        null
    );
  }
}
