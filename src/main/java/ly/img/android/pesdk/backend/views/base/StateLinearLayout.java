/*
 * LinearLayout base that binds subclasses to an EditorStateHandler. The handler is resolved in the
 * constructor. On attach, the subclass hook runs before the view registers with the handler. On
 * detach, the view unregisters before the detach hook runs.
 */
package ly.img.android.pesdk.backend.views.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler;

public abstract class StateLinearLayout extends LinearLayout {
  /**
   * Android display density, the pixels per dp, for example 2.0 when 1 dp spans two pixels.
   */
  protected float density;
  private EditorStateHandler stateHandler;

  public StateLinearLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public StateLinearLayout(Context context, AttributeSet attrs, int defStyle) {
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
        // Layout preview (edit mode) gets a fresh handler. Otherwise the handler is obtained from
        // the context, and a StateHandlerException is rethrown unchecked so that construction
        // fails.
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
