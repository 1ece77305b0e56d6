package ly.img.android.pesdk.backend.model.constant

/**
 * How a setting value is saved for undo and restored.
 */
enum class RevertStrategy {
  /** Not saved; undo leaves it. */
  NONE,
  /** An immutable value, saved as it is. */
  PRIMITIVE,
  /** A list of settings, saved item by item. */
  SETTINGS_LIST_REVERT,
  /** A value that restores itself, see Revertible. */
  REVERTIBLE_INTERFACE
}
