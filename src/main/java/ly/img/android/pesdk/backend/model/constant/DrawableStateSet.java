package ly.img.android.pesdk.backend.model.constant;

/**
 * The view states a stateful drawable is probed with. Each constant is one set of android state
 * attributes.
 */
public enum DrawableStateSet {
  EMPTY_STATE_SET(),
  ENABLED_STATE_SET(android.R.attr.state_enabled),
  PRESSED_STATE_SET(android.R.attr.state_pressed),
  SELECTED_STATE_SET(android.R.attr.state_selected),
  CHECKED_STATE_SET(android.R.attr.state_checked),
  FOCUSED_STATE_SET(android.R.attr.state_focused),
  ACTIVATED_STATE_SET(android.R.attr.state_activated),
  ENABLED_PRESSED_STATE_SET(android.R.attr.state_enabled, android.R.attr.state_pressed),
  ENABLED_SELECTED_STATE_SET(android.R.attr.state_enabled, android.R.attr.state_selected),
  ENABLED_CHECKED_STATE_SET(android.R.attr.state_enabled, android.R.attr.state_checked),
  ENABLED_FOCUSED_STATE_SET(android.R.attr.state_enabled, android.R.attr.state_focused),
  ENABLED_ACTIVATED_STATE_SET(android.R.attr.state_enabled, android.R.attr.state_activated);

  /**
   * The state attributes, as passed to {@link android.graphics.drawable.Drawable#setState(int[])}.
   */
  public final int[] state;

  DrawableStateSet(int... state) {
    this.state = state;
  }
}
