package ly.img.android.pesdk.backend.views.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler;

public abstract class StateFrameLayout extends FrameLayout {
  private EditorStateHandler stateHandler;

  public StateFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * The handler is resolved here so it already exists when onAttachedToWindow registers the view.
   */
  public StateFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    stateHandler = getStateHandler();
    // Creates the show state, if it is missing, before the view is attached.
    stateHandler.getStateModel(EditorShowState.class);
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

  /**
   * Return a state handler.
   * In edit mode a new state handler is created instead of obtaining it from the context.
   */
  protected EditorStateHandler getStateHandler() {
    // Looked up once and cached; register and unregister must use the same instance.
    if(stateHandler == null) {
      if (isInEditMode()) {
        stateHandler = new EditorStateHandler(getContext());
      } else {
        try {
          stateHandler = EditorStateHandler.obtain(getContext());
        } catch (EditorStateHandler.StateHandlerException e) {
          // If obtaining fails, the view cannot be built without a handler.
          throw new RuntimeException(e);
        }
      }
    }
    return stateHandler;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // onStateAttached runs before registration and onStateDetached after unregistering, so
    // subclass setup brackets the registered period.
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
