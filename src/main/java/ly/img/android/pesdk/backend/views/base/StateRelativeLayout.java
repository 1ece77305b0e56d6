package ly.img.android.pesdk.backend.views.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler2;

public abstract class StateRelativeLayout extends RelativeLayout {
  protected float density;
  private StateHandler2 stateHandler = null;

  public StateRelativeLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Handler and density are fixed at construction and used by the attach callbacks.
   */
  public StateRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    stateHandler = getStateHandler();
    density = getResources().getDisplayMetrics().density;
  }

  /**
   * On state attached
   */
  protected void onStateAttached(StateHandler2 stateHandler) {
  }

  /**
   * On state detached
   */
  protected void onStateDetached(StateHandler2 stateHandler) {
  }

  protected StateHandler2 getStateHandler() {
    if (stateHandler == null) {
      try {
        // Outside edit mode the handler comes from the context; in edit mode a new one is built.
        stateHandler = isInEditMode() ? new StateHandler2(getContext()) : StateHandler2.obtain(getContext());
      } catch (StateHandler2.StateHandlerException e) {
        // An unobtainable handler aborts construction with an unchecked exception.
        throw new RuntimeException(e);
      }
    }
    return stateHandler;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Subclasses get onStateAttached before this view is registered with the handler.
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
