/*
 * Base view that binds to an EditorStateHandler and can enlist itself as a UI drawable of the
 * shared EditorShowState. The willDrawUi flag decides membership in the show state's drawable
 * list. The list entry is synced on attach and removed on detach. setWillDrawUi applies a change
 * immediately only while the view is attached.
 */
package ly.img.android.pesdk.backend.views.base;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler;
import ly.img.android.pesdk.backend.views.CanvasDrawable;

public abstract class StateView extends View implements CanvasDrawable {
  /**
   * Whether this view should be in the show state's drawable list; it defaults to off.
   */
  protected boolean willDrawUi = false;
  /**
   * Tracks window attachment, so setWillDrawUi knows whether to touch the drawable list now.
   */
  protected boolean attached = false;
  protected float density;
  private EditorStateHandler stateHandler = null;
  protected EditorShowState shownState;

  public StateView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public StateView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    stateHandler = getStateHandler();
    // Fetched once, so attach, detach and setWillDrawUi all use the same show state model.
    shownState = stateHandler.getStateModel(EditorShowState.class);
    density = getResources().getDisplayMetrics().density;
  }

  /**
   * On state attached
   */
  protected void onStateAttached(EditorStateHandler stateHandler) {
    // Removing as well as adding makes a false flag undo any earlier registration.
    if (willDrawUi) {
      shownState.addDrawable(this);
    } else {
      shownState.removeDrawable(this);
    }
  }

  /**
   * On state detached
   */
  protected void onStateDetached(EditorStateHandler stateHandler) {
    shownState.removeDrawable(this);
  }

  @Override
  public void onDrawUi(Canvas c) {
  }

  protected final EditorStateHandler getStateHandler() {
    if(stateHandler == null) {
      if (isInEditMode()) {
        stateHandler = new EditorStateHandler(getContext());
      } else {
        try {
          stateHandler = EditorStateHandler.obtain(getContext());
        } catch (EditorStateHandler.StateHandlerException e) {
          throw new RuntimeException(e);
        }
      }
    }
    return stateHandler;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attached = true;
    onStateAttached(stateHandler);
    stateHandler.register(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    attached = false;
    stateHandler.unregister(this);
    onStateDetached(stateHandler);
  }

  public void setWillDrawUi(boolean willDrawUi) {
    this.willDrawUi = willDrawUi;
    // While detached, only the flag is stored, and onStateAttached applies it on the next attach.
    if (attached) {
      if (willDrawUi) {
        shownState.addDrawable(this);
      } else {
        shownState.removeDrawable(this);
      }
    }
  }

}
