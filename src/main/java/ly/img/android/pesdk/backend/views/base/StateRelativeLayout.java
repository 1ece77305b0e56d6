/*
 * RelativeLayout base tying subclasses to an EditorStateHandler. The handler is fetched once
 * during construction. Attach calls onStateAttached and then registers the view. Detach
 * unregisters the view first and then calls onStateDetached.
 */
package ly.img.android.pesdk.backend.views.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler;

public abstract class StateRelativeLayout extends RelativeLayout {
  /**
   * Display density scale from the resources, for example 3.0 means 1 dp equals three pixels.
   */
  protected float density;
  private EditorStateHandler stateHandler = null;

  public StateRelativeLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public StateRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    stateHandler = getStateHandler();
    density = getResources().getDisplayMetrics().density;
  }

  /**
   * On state attached
   */
  protected void onStateAttached(EditorStateHandler stateHandler) {
  }

  /**
   * On state detached
   */
  protected void onStateDetached(EditorStateHandler stateHandler) {
  }

  protected EditorStateHandler getStateHandler() {
    if (stateHandler == null) {
      try {
        // In edit mode no context handler is looked up and a new one is created. A failed lookup
        // becomes a RuntimeException thrown from the constructor.
        stateHandler = isInEditMode() ? new EditorStateHandler(getContext()) : EditorStateHandler.obtain(getContext());
      } catch (EditorStateHandler.StateHandlerException e) {
        throw new RuntimeException(e);
      }
    }
    return stateHandler;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    onStateAttached(stateHandler);
    stateHandler.register(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stateHandler.unregister(this);
    onStateDetached(stateHandler);
  }

}
