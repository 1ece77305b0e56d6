package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ly.img.android.EditorProduct
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * <p>
 * A [SaveSettings]-Class is used to configure the export behaviour for
 * the PESDK and VESDK.
 * </p>
 * <p>
 * There are multiple things that can be configured by this [ImglySettings] class.
 * These are then used for the export process or the
 * export / result structure.
 * </p>
 *
 */
abstract class SaveSettings @JvmOverloads constructor(
  parcel: Parcel? = null
) : ImglySettings(parcel) {
  /**
   * Gets the current OutputFolder.
   * Use [setGalleryOutput] to set one.
   */
  var outputFolder: String? by ValueSetting(null, String::class.java, RevertStrategy.NONE, true,
    arrayOf<String>())

  /**
   * Gets the current name schema.
   * This String can contain a date function which should be used for output naming.
   * It looks like this ( &lt;dd-mm-yyyy&gt; ), in the tags are the format for the [SimpleDateFormat].
   * Can be specified by using [setGalleryOutput].
   */
  var outputName: String? by ValueSetting(null, String::class.java, RevertStrategy.NONE, true,
    arrayOf<String>())
  /**
   * Changed only through setUserOutput(), setGalleryOutput() and setTempOutput(). A change
   * dispatches "AbstractSaveSettings.OUTPUT_URI".
   */
  var outputUri: Uri? by ValueSetting(null, Uri::class.java, RevertStrategy.NONE, true,
    arrayOf("AbstractSaveSettings.OUTPUT_URI"))
    private set

  /**
   * Set if an image should be saved after the user has clicked the save button.
   * By default it will be set to [OutputMode.EXPORT_ALWAYS].
   */
  var outputMode by ValueSetting(OutputMode.EXPORT_ALWAYS, OutputMode::class.java, RevertStrategy.NONE, true,
    arrayOf<String>())

  /**
   * Set the format of the export and also the extension.
   * By default it will be set to [ExportFormat.AUTO].
   */
  var exportFormat: ExportFormat by ValueSetting(ExportFormat.AUTO, ExportFormat::class.java,
    RevertStrategy.NONE, true, arrayOf<String>())
    protected set

  private var outputTypeValue: OutputType
      by ValueSetting(OutputType.TEMP, OutputType::class.java, RevertStrategy.NONE, true, arrayOf<String>())

  /**
   * Specifies the [OutputType], this will set the result target of the exported
   * result image / video.
   */
  val outputType: OutputType
    get() = outputTypeValue

  /**
   * This will set the [SaveSettings] to save the export result into a gallery.
   *
   * @param folder can be any string, used to separate the content from other apps.
   * @param name        the name, and also the schema for the new file.
   */
  @JvmOverloads
  fun setGalleryOutput(folder: String, name: String? = null) {
    // The default name carries a date tag, which nameFormatter later replaces with the export
    // time.
    val fileName = name ?: when (product) {
      EditorProduct.VESDK -> "vid_<yyyy_MM_dd_HH_mm_ss>"
      else -> "img_<yyyy_MM_dd_HH_mm_ss>"
    }
    outputFolder = folder
    outputName = fileName
    outputTypeValue = OutputType.GALLERY_URI
    // Cleared so that a URI from an earlier setUserOutput() is not used for gallery output.
    outputUri = null
  }

  /**
   * This will set the [SaveSettings] to save the export result into a temp file.
   * This is default.
   */
  fun setTempOutput() {
    outputTypeValue = OutputType.TEMP
    // Cleared for the same reason: temp output must not carry a user URI.
    outputUri = null
  }

  /**
   * This will set the [SaveSettings] to save the export result into a given Uri whit outputUri.
   *
   * @param outputUri to the result file
   */
  fun setUserOutput(outputUri: Uri) {
    // Unlike the other output setters, this one leaves outputFolder and outputName unchanged.
    outputTypeValue = OutputType.USER_URI
    this.outputUri = outputUri
  }

  override fun hasValues(): Boolean = false

  companion object {
    /**
     * Gets the currently set naming formatter.
     * It replaces tags like `&lt;dd.MM.YYYY&gt;` with the current date, formatted by the
     * [SimpleDateFormat] pattern inside the tag.
     *
     * @return the set name formatter.
     */
    var nameFormatter: (String) -> String = { name ->
      val matchGroup = Regex("[<]([^<]*)[>]").findAll(name)
      var outputName = name
      matchGroup.toList().reversed().forEach {
        // Matches are replaced from last to first. Each replacement changes the string length, for
        // example a six-character "<yyyy>" becoming four digits. Going backwards keeps the ranges
        // of earlier matches valid.
        var replaceValue: String
        if (it.groupValues.size > 1) {
          // The tag's inner text is used as a SimpleDateFormat pattern. An invalid pattern throws
          // IllegalArgumentException. An empty tag "<>" becomes an empty string.
          replaceValue = SimpleDateFormat(it.groupValues[1], locale).format(Date())
        } else {
          replaceValue = ""
        }
        outputName = outputName.replaceRange(it.range, replaceValue)
      }
      /* Return */ outputName
    }
      /**
       * Replaceable only from inside the class, like locale below.
       */
      private set

    /**
     * The Locale for [nameFormatter]
     * This will be used to generate the output name depending on the date format.
     *
     * @return the set locale.
     */
    var locale: Locale = Locale.US
      /**
       * Dates always follow US formatting, whatever the device locale is.
       */
      private set

  }
}
