package ly.img.android.result.pool;

import android.graphics.Matrix;

/**
 * A pooled Matrix. Matrices from {@link #obtain()} go back to the pool on {@link #recycle()},
 * permanent ones are never pooled.
 */
public class MultiRectMatrix extends Matrix implements Nestable {

  private static final ObjectPool<MultiRectMatrix> POOL = new ObjectPool<>(1000, MultiRectMatrix::new);

  private Nestable next = null;
  private boolean permanent = false;

  public static MultiRectMatrix obtain() {
    MultiRectMatrix matrix = POOL.acquireOrCreate();
    matrix.reset();
    return matrix;
  }

  public static MultiRectMatrix permanent() {
    MultiRectMatrix matrix = new MultiRectMatrix();
    matrix.permanent = true;
    return matrix;
  }

  /**
   * Maps a rotation in degrees: the angle of the unit vector at that rotation after this matrix.
   */
  public float mapRotation(float rotation) {
    double radians = Math.toRadians(rotation);
    float[] vector = {(float) Math.cos(radians), (float) Math.sin(radians)};
    mapVectors(vector);
    return (float) Math.toDegrees(Math.atan2(vector[1], vector[0]));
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
  public void recycle() {
    if (!permanent) {
      POOL.release(this);
    }
  }

  /**
   * @return a pooled copy of this matrix
   */
  public MultiRectMatrix copy() {
    MultiRectMatrix copy = obtain();
    copy.set(this);
    return copy;
  }

  /**
   * @return the scale of a unit length under this matrix
   */
  public float getScale() {
    return mapRadius(1f);
  }

  /**
   * @return a new matrix, the inverse of this one, recycled together with the holder
   */
  public MultiRectMatrix obtainInverted(ReusableBitmapHolder holder) {
    MultiRectMatrix inverted = obtain();
    invert(inverted);
    holder.adopt(inverted);
    return inverted;
  }
}
