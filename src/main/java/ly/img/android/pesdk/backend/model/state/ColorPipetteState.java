package ly.img.android.pesdk.backend.model.state;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

/**
 * The colour pipette: whether it is active, its position on the stage and the pixels around it,
 * which the render thread reads back while the UI thread draws the loupe from them.
 */
public class ColorPipetteState extends ImglyState {

  /**
   * The pipette position moved.
   */
  public static final String POSITION = "ColorPipetteState.POSITION";
  /**
   * The colour under the pipette changed.
   */
  public static final String COLOR = "ColorPipetteState.COLOR";
  /**
   * The colour under a pipette the user moved, to be taken as the picked colour.
   */
  public static final String UNLOCKED_COLOR = "ColorPipetteState.UNLOCKED_COLOR";

  private volatile boolean pipetteActive = false;
  private volatile boolean wasUnlocked = false;
  private volatile float positionX = Float.NaN;
  private volatile float positionY = Float.NaN;
  private volatile int pixelColor = Color.TRANSPARENT;

  private final ReentrantLock previewLock = new ReentrantLock();
  private Bitmap previewBitmap = null;

  public boolean isPipetteActive() {
    return pipetteActive;
  }

  /**
   * Turns the pipette on or off; it starts locked, so the colour is only taken after the user moved it.
   */
  public void setPipetteActive(boolean active) {
    pipetteActive = active;
    wasUnlocked = false;
    getStateModel(EditorShowState.class).requestRender();
  }

  /**
   * @return true if the user moved the pipette since it was activated
   */
  public boolean getWasUnlocked() {
    return wasUnlocked;
  }

  public boolean hasPosition() {
    return !Float.isNaN(positionX);
  }

  public void setPosition(float x, float y) {
    positionX = x;
    positionY = y;
  }

  public float getPositionX() {
    return positionX;
  }

  public float getPositionY() {
    return positionY;
  }

  /**
   * Called after the user moved the pipette: unlocks it and renders the stage again, so the colour
   * under the new position is read.
   */
  public void notifyPositionChanged() {
    wasUnlocked = true;
    dispatchEvent(POSITION);
    getStateModel(EditorShowState.class).requestRender();
  }

  /**
   * Sets the pixels around the pipette, row by row; the pipette position is the centre one.
   */
  public void setPixels(int[] pixels, int width, int height) {
    previewLock.lock();
    try {
      if (previewBitmap == null || previewBitmap.getWidth() != width || previewBitmap.getHeight() != height) {
        previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      }
      previewBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    } finally {
      previewLock.unlock();
    }
    pixelColor = pixels[(height / 2) * width + width / 2];
  }

  /**
   * @return the colour under the pipette
   */
  public int getPixelColor() {
    return pixelColor;
  }

  /**
   * @return the colour under the pipette without its transparency
   */
  public int getDisplayColor() {
    return pixelColor | 0xFF000000;
  }

  /**
   * Locks and returns the pixels around the pipette, null before the first read; call
   * {@link #releasePreviewBitmap()} after drawing it in any case.
   */
  public Bitmap getPreviewBitmap() {
    previewLock.lock();
    return previewBitmap;
  }

  public void releasePreviewBitmap() {
    previewLock.unlock();
  }

  public void dispatchColor() {
    dispatchEvent(COLOR);
  }

  public void dispatchUnlockedColor() {
    dispatchEvent(UNLOCKED_COLOR);
  }
}
