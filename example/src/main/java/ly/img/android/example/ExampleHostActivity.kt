package ly.img.android.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder
import ly.img.android.pesdk.ui.activity.VideoEditorBuilder
import ly.img.android.result.EditorResult
import ly.img.android.sdk.PhotoEditorSettingsList
import ly.img.android.sdk.VideoEditorSettingsList

/**
 * A host app: opens the photo editor, or for a video the video editor, on the file in its intent
 * data and prints the result. With the extra [EXTRA_OUTPUT] the editor exports there, else it
 * returns only the settings list.
 */
class ExampleHostActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val source = intent.data!!
    val output = intent.getStringExtra(EXTRA_OUTPUT)
    if (source.path.orEmpty().substringAfterLast('.').lowercase() in VIDEO_EXTENSIONS) {
      val settingsList = VideoEditorSettingsList()
      settingsList.getState(LoadSettings::class).sourceUri = source
      settingsList.getState(SaveSettings::class).setOutput(output, "video")
      VideoEditorBuilder(this).setSettingsList(settingsList).start(this, EDITOR_REQUEST)
    } else {
      val settingsList = PhotoEditorSettingsList()
      settingsList.getState(LoadSettings::class).sourceUri = source
      settingsList.getState(PhotoEditorSaveSettings::class).apply {
        setOutput(output, "photo")
        setImageExportFormat(if (output.orEmpty().endsWith(".png")) ImageExportFormat.PNG else ImageExportFormat.JPEG)
      }
      PhotoEditorBuilder(this).setSettingsList(settingsList).start(this, EDITOR_REQUEST)
    }
  }

  /**
   * Exports to [output]: `temp`, `gallery` (named [kind] and the time) or a Uri; without one only
   * the settings list returns.
   */
  private fun SaveSettings.setOutput(output: String?, kind: String) {
    outputMode = if (output == null) OutputMode.EXPORT_ONLY_SETTINGS_LIST else OutputMode.EXPORT_ALWAYS
    when (output) {
      null -> {}
      "temp" -> setTempOutput()
      "gallery" -> setGalleryOutput("Example", "${kind}_<yyyy-MM-dd_HH-mm-ss>")
      else -> setUserOutput(Uri.parse(output))
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == EDITOR_REQUEST && data != null) {
      val result = EditorResult(data)
      val code = if (resultCode == RESULT_OK) "RESULT_OK" else if (resultCode == RESULT_CANCELED) "RESULT_CANCELED" else "$resultCode"
      val resultUri = result.getResultUri()
      // A gallery entry tells its name only when asked.
      val name = if (resultUri?.scheme == "content") {
        contentResolver.query(resultUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) " name=${it.getString(0)}" else null }
      } else null
      println("$code status=${result.getResultStatus()} source=${result.getSourceUri()} result=$resultUri${name.orEmpty()}")
    }
  }

  companion object {
    const val EDITOR_REQUEST = 1
    const val EXTRA_OUTPUT = "output"
    private val VIDEO_EXTENSIONS = setOf("mp4", "3gp", "webm", "mkv", "mov")
  }
}
