package ly.img.android.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder
import ly.img.android.pesdk.ui.activity.VideoEditorBuilder
import ly.img.android.result.EditorResult
import ly.img.android.sdk.PhotoEditorSettingsList
import ly.img.android.sdk.VideoEditorSettingsList

/**
 * A host app: opens the photo editor, or for a video the video editor, on the file in its intent
 * data and prints the result. With the extra [EXTRA_EXPORT] the editor exports, else it returns
 * only the settings list.
 */
class ExampleHostActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val source = intent.data!!
    val outputMode = if (intent.getBooleanExtra(EXTRA_EXPORT, false)) OutputMode.EXPORT_ALWAYS else OutputMode.EXPORT_ONLY_SETTINGS_LIST
    if (source.path.orEmpty().substringAfterLast('.').lowercase() in VIDEO_EXTENSIONS) {
      val settingsList = VideoEditorSettingsList()
      settingsList.getState(LoadSettings::class).sourceUri = source
      settingsList.getState(SaveSettings::class).outputMode = outputMode
      VideoEditorBuilder(this).setSettingsList(settingsList).start(this, EDITOR_REQUEST)
    } else {
      val settingsList = PhotoEditorSettingsList()
      settingsList.getState(LoadSettings::class).sourceUri = source
      settingsList.getState(SaveSettings::class).outputMode = outputMode
      PhotoEditorBuilder(this).setSettingsList(settingsList).start(this, EDITOR_REQUEST)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == EDITOR_REQUEST && data != null) {
      val result = EditorResult(data)
      val code = if (resultCode == RESULT_OK) "RESULT_OK" else if (resultCode == RESULT_CANCELED) "RESULT_CANCELED" else "$resultCode"
      println("$code status=${result.getResultStatus()} source=${result.getSourceUri()} result=${result.getResultUri()}")
    }
  }

  companion object {
    const val EDITOR_REQUEST = 1
    const val EXTRA_EXPORT = "export"
    private val VIDEO_EXTENSIONS = setOf("mp4", "3gp", "webm", "mkv", "mov")
  }
}
