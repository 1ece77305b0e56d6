package ly.img.android.service.render

import android.content.Context
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.result.EditorResult
import ly.img.android.sdk.common.result.data.EditorResultStatus

/**
 * Renders the export of an editor apart from its stage and broadcasts the result, for editors
 * started with a broadcast name instead of for a result.
 */
object RenderServiceLauncher {

  /**
   * Exports a copy of the editor's settings to the output Uri the editor chose and broadcasts the
   * [EditorResult] with [broadcastName] as action; receivers need [broadcastPermission].
   */
  @JvmStatic
  fun startService(context: Context, stateHandler: EditorStateHandler, broadcastName: String?, broadcastPermission: String?) {
    val appContext = context.applicationContext
    val exportHandler = EditorStateHandler(appContext, stateHandler.createSettingsListDump())
    val saveState = exportHandler[EditorSaveState::class]
    saveState.outputUri = stateHandler[EditorSaveState::class].outputUri
    saveState.export(appContext) { settingsList, source, result ->
      val builder = EditorResult.Builder(EditorResultStatus.EXPORT_DONE)
      builder.setProduct(exportHandler.product)
      builder.sourceUri = source
      builder.resultUri = result
      builder.setSettingsList(settingsList.createSettingsListDump())
      builder.intent.action = broadcastName
      appContext.sendBroadcast(builder.intent, broadcastPermission)
    }
  }
}
