package ly.img.android.pesdk.backend.model.constant

/**
 * What the editor does on save: export, export only if something changed, or return only the settings list.
 */
enum class OutputMode {
  EXPORT_ALWAYS,
  EXPORT_IF_NECESSARY,
  EXPORT_ONLY_SETTINGS_LIST
}
