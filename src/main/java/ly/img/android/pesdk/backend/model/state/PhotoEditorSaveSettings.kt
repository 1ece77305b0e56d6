package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.core.backend.exif.modes.DefaultExifMode
import ly.img.android.core.backend.exif.modes.ExifMode
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * <p>
 * A [SaveSettings]-Class is used to configure the export behaviour for
 * the photo editor.
 * </p>
 * <p>
 * There are multiple things that can be configured by this [ImglySettings] class.
 * These are then used for the export process or the
 * export / result structure.
 * </p>
 *
 */
class PhotoEditorSaveSettings @JvmOverloads constructor(
    parcel: Parcel? = null
) : SaveSettings(parcel) {

  /**
   * Specifies the [ExifMode], which will tell how Exif metadata should be handled.
   */
  var exifMode: ExifMode by ValueSetting(DefaultExifMode(), ExifMode::class.java, RevertStrategy.NONE, true,
    arrayOf<String>())
    /**
     * Only readable from outside, so DefaultExifMode stays in effect unless this class changes it.
     */
    private set

  // JPEG specific

  /**
   * The default JPEG quality value that will be used for JPEG exports.
   */
  var jpegQuality: Int by ValueSetting(80, Int::class.javaObjectType, RevertStrategy.NONE, true,
    arrayOf("AbstractSaveSettings.JPEG_QUALITY"))

  /**
   * Set the [ImageExportFormat] of this [SaveSettings]
   */
  fun setImageExportFormat(imageExportFormat: ImageExportFormat) {
    // exportFormat has a protected setter, so this converts the image-only format into the shared
    // ExportFormat.
    exportFormat = imageExportFormat.toExportFormat()
  }

  companion object {
    /**
     * Android's Parcelable contract needs this static field to rebuild the settings from a Parcel.
     */
    @JvmField
    val CREATOR: Parcelable.Creator<PhotoEditorSaveSettings> = object : Parcelable.Creator<PhotoEditorSaveSettings> {
      override fun createFromParcel(source: Parcel): PhotoEditorSaveSettings {
        return PhotoEditorSaveSettings(source)
      }

      override fun newArray(size: Int): Array<PhotoEditorSaveSettings?> {
        return arrayOfNulls(size)
      }
    }
  }
}
