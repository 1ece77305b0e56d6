/*
 * Lets an object draw user-interface content onto a supplied Android Canvas.
 */
package ly.img.android.pesdk.backend.views;

import android.graphics.Canvas;

public interface CanvasDrawable {

  public void onDrawUi(Canvas canvas);

}
