package ly.img.android.pesdk.backend.model.constant

/**
 * The file format of a photo export.
 */
enum class ImageExportFormat {
  PNG,
  JPEG;

  fun toExportFormat(): ExportFormat = when (this) {
    PNG -> ExportFormat.IMAGE_PNG
    JPEG -> ExportFormat.IMAGE_JPEG
  }
}
