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
  public void setRight(float right) {
    this.right = right;
  }

  public void setBottom(float bottom) {
    this.bottom = bottom;
  }

  /**
   * Swaps the edges where needed, so left &lt;= right and top &lt;= bottom.
   */
  public void normalizeBounds() {
    sort();
  }

  /**
   * Moves the rect, keeping its size, so that its centre is at (x, y).
   */
  public void setCenter(float x, float y) {
    offset(x - centerX(), y - centerY());
  }

  /**
   * Fills the (x, y) corners in triangle strip order: top left, bottom left, top right, bottom right.
   */
  public void fillCornerPoints(float[] points) {
    points[0] = left;
    points[1] = top;
    points[2] = left;
    points[3] = bottom;
    points[4] = right;
    points[5] = top;
    points[6] = right;
    points[7] = bottom;
  }

  /**
   * Sets the rect to a width x height area scaled to fit into (or, with fill, to cover) a
   * contextWidth x contextHeight area and centred on it.
   */
  public static MultiRect generateCenter(MultiRect rect, double width, double height, double contextWidth, double contextHeight, boolean fill) {
    double scale = fill
        ? Math.max(contextWidth / width, contextHeight / height)
        : Math.min(contextWidth / width, contextHeight / height);
    float halfWidth = (float) (width * scale / 2);
    float halfHeight = (float) (height * scale / 2);
    float centerX = (float) (contextWidth / 2);
    float centerY = (float) (contextHeight / 2);
    rect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
    return rect;
  }
  /**
   * @return a Rect from {@link RectPool} with this rect's edges rounded to the nearest integers
   */
  public android.graphics.Rect toRect() {
    android.graphics.Rect rect = RectPool.obtain();
    round(rect);
    return rect;
  }

  public static MultiRect obtain(int left, int top, int right, int bottom) {
    return obtain((float) left, (float) top, (float) right, (float) bottom);
  }

  /**
   * A rect that is recycled together with the holder.
   */
  public static MultiRect obtainIn(ReusableBitmapHolder holder, int left, int top, int right, int bottom) {
    MultiRect rect = obtain(left, top, right, bottom);
    holder.adopt(rect);
    return rect;
  }

  /**
   * @return a new rect of the given size around the centre point
   */
  public static MultiRect generateCenter(float centerX, float centerY, float width, float height) {
    return obtain(centerX - width / 2f, centerY - height / 2f, centerX + width / 2f, centerY + height / 2f);
  }

  /**
   * Sets the size around the given centre point, or around the current centre if it is null.
   */
  public void setSize(float width, float height, float[] center) {
    float centerX = center != null ? center[0] : centerX();
    float centerY = center != null ? center[1] : centerY();
    set(centerX - width / 2f, centerY - height / 2f, centerX + width / 2f, centerY + height / 2f);
  }

  /**
   * Maps this rect by the matrix, to the bounds of the mapped corners.
   */
  public void transform(android.graphics.Matrix matrix) {
    matrix.mapRect(this);
  }

  /**
   * Rounds the edges outward to whole numbers.
   */
  public void roundOut() {
    set((float) Math.floor(left), (float) Math.floor(top), (float) Math.ceil(right), (float) Math.ceil(bottom));
  }

  public void setLeft(float left) {
    this.left = left;
  }

  /**
   * Grows every side by the distance.
   */
  public void expand(float distance) {
    inset(-distance, -distance);
  }
}
