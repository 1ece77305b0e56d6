package ly.img.android.pesdk.backend.model.constant

/**
 * The file format of the export; AUTO follows the source.
 */
enum class ExportFormat(val fileExtension: String, val mimeType: String) {
  AUTO("", ""),
  IMAGE_JPEG(".jpg", "image/jpeg"),
  IMAGE_PNG(".png", "image/png"),
  VIDEO_MP4(".mp4", "video/mp4"),
  VIDEO_WEBM(".webm", "video/webm")
}
