package ly.img.android.result.pool;

import android.graphics.RectF;

/**
 * A pooled RectF. Rects from {@link #obtain()} go back to the pool on {@link #recycle()}, permanent
 * ones are never pooled.
 */
public class MultiRect extends RectF implements Nestable {

  private static final ObjectPool<MultiRect> POOL = new ObjectPool<>(1000, MultiRect::new);

  private Nestable next = null;
  private boolean permanent = false;

  public static MultiRect obtain() {
    MultiRect rect = POOL.acquireOrCreate();
    rect.setEmpty();
    return rect;
  }

  public static MultiRect obtain(float left, float top, float right, float bottom) {
    MultiRect rect = obtain();
    rect.set(left, top, right, bottom);
    return rect;
  }

  public static MultiRect obtain(RectF source) {
    MultiRect rect = obtain();
    rect.set(source);
    return rect;
  }

  public static MultiRect permanent() {
    MultiRect rect = new MultiRect();
    rect.permanent = true;
    return rect;
  }

  public float getLeft() {
    return left;
  }

  public float getTop() {
    return top;
  }

  public float getRight() {
    return right;
  }

  public float getBottom() {
    return bottom;
  }

  public float getWidth() {
    return width();
  }

  public float getHeight() {
    return height();
  }

  @Override
  public Nestable getNext() {
    return next;
  }

  @Override
  public void setNext(Nestable next) {
    this.next = next;
  }

  @Override
  public void reset() {
    setEmpty();
  }

  @Override
  public void recycle() {
    if (!permanent) {
      POOL.release(this);
    }
  }

  private float sampleSize = 1f;

  /**
   * The factor the image this rect cuts from is scaled down by.
   */
  public float getSampleSize() {
    return sampleSize;
  }

  public void setSampleSize(float sampleSize) {
    this.sampleSize = sampleSize;
  }
}
