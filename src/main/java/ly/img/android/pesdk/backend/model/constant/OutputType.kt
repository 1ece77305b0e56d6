package ly.img.android.pesdk.backend.model.constant

/**
 * Where the export goes: a temp file, a Uri of the user, or the gallery.
 */
enum class OutputType {
  TEMP,
  USER_URI,
  GALLERY_URI
}
