package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.SmartStickerConfig
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.operator.roxoperator.RoxSaveOperation
import ly.img.android.pesdk.ui.all.R
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.MenuToolPanel
import ly.img.android.pesdk.ui.util.PermissionHelper
import ly.img.android.pesdk.ui.widgets.ConfirmCancelDialog
import ly.img.android.pesdk.ui.widgets.ErrorDialog
import ly.img.android.pesdk.utils.MemoryCache
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.result.EditorResult
import ly.img.android.sdk.common.result.data.EditorResultStatus
import ly.img.android.service.render.RenderServiceLauncher

open class EditorActivity : BaseEditorActivity() {
  private var exportTask: ThreadUtils.NamedTask =
      ExportStartTask("startExport", "startExport", this)

  private lateinit var rootView: View

  private lateinit var menuState: UiStateMenu

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The state handler must exist before setupEditor runs, because setupEditor reads the theme
    // and menu state from it.
    initStateHandler()
    setupEditor()
  }

  override fun onResume() {
    super.onResume()

    // Paired with the release in onPause, so a background export runs with low priority while the
    // activity is in the foreground.
    RoxSaveOperation.acquireLowPriorityBackgroundEncoding()
    try {
      // Failures here, including missing smart sticker classes, are swallowed so the editor still
      // resumes.
      stateHandler[SmartStickerConfig::class].startProvider()
    } catch (e: NoClassDefFoundError) {
      // Ignored when the smart sticker classes are not available.
    } catch (e: Exception) {
    }
  }

  override fun onPause() {
    super.onPause()

    try {
      stateHandler[SmartStickerConfig::class].stopProvider()
    } catch (e: NoClassDefFoundError) {
      // Ignored when the smart sticker classes are not available.
    } catch (e: Exception) {
    }
    RoxSaveOperation.releaseLowPriorityBackgroundEncoding()
    // The memory cache is emptied on every pause, so its contents must not be relied on after the
    // editor goes to the background.
    MemoryCache.getInstance().clear()
  }

  /**
   * This is the android callback after the permission check.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    PermissionHelper.dispatchResult(requestCode, permissions, grantResults)
  }

  /**
   * Setup the editor.
   */
  open fun setupEditor() {
    // The theme is set before setContentView so the inflated layout picks it up.
    setTheme(stateHandler[UiConfigTheme::class].theme)

    setContentView(R.layout.imgly_activity_photo_editor)

    // Falls back to the window's decor view when the layout has no rootView, so dialogs always
    // have a parent view.
    rootView = findViewById<View>(R.id.rootView) ?: window.decorView
    menuState = stateHandler[UiStateMenu::class]

    // Attach only after rootView and menuState are assigned.
    stateHandler.attach(this)
  }

  protected open fun queueExportTask() {
    ThreadUtils.getInstance().addTask(exportTask)
  }

  protected open fun showImageRect() {
    // Open initial tool if it is set
    val initialToolToSelect = stateHandler[UiConfigMainMenu::class].resolveInitialTool()
    if (initialToolToSelect != null) {
      menuState.selectToolById(initialToolToSelect)
    }
  }

  /**
   * Starts the editor export.
   */
  class ExportStartTask(name: String, taskName: String, private val activity: EditorActivity) : ThreadUtils.NamedTask(taskName) {
    override fun run() {
      val stateHandler = activity.stateHandler
      val exporter: EditorSaveState = stateHandler[EditorSaveState::class]

      // A second export request while one is running is only logged, so it never starts a parallel
      // export.
      if (!exporter.isExporting) {
        // Clears the previous export state before a new export begins.
        exporter.reset()

        // START EXPORT
        exporter.exportToGallery(activity) {
          activity.handleSave(stateHandler)
        }
      } else {
        Log.e("IMGLY", "Still in export")
      }
    }
  }

  /**
   * Show exit dialog
   */
  open fun showExitDialog() {
    val dialog = ErrorDialog(this)
    dialog.setListener {
      if (it) {
        finishCanceled()
      }
    }

    dialog.show(rootView)
  }

  /**
   * Sends a canceled result and closes the editor.
   */
  private fun finishCanceled() {
    val stateHandler = this.stateHandler
    val loadSettings = stateHandler[LoadSettings::class]
    val result = EditorResult.Builder(EditorResultStatus.CANCELED)
    result.setProduct(stateHandler.product)
    result.sourceUri = loadSettings.sourceUri
    result.setSettingsList(stateHandler.createSettingsListDump())
    sendResult(result)
    finish()
  }

  open fun onSaveResult(sourceURI: Uri?, resultURI: Uri?, isExport: Boolean) {
    // The settings dump is built on a worker thread. Stopping the progress, sending the result and
    // finishing run afterwards on the main thread.
    ThreadUtils.getInstance().addTask(object : ThreadUtils.NamedTask("OnResultSaving") {
      override fun run() {
        val result = EditorResult.Builder(if (isExport) EditorResultStatus.EXPORT_DONE else EditorResultStatus.DONE_WITHOUT_EXPORT)
        result.setSettingsList(stateHandler.createSettingsListDump())
        result.sourceUri = sourceURI
        result.resultUri = resultURI

        runOnMainThread(object : ThreadUtils.MainThreadTask() {
          override fun run() {
            val exportProgress = stateHandler[ProgressState::class]
            exportProgress.stop()
            sendResult(result)
            finish()
          }
        })
      }
    })
  }

  /**
   * Closes an open dialog or the current tool.
   */
  override fun onBackPressed() {
    // Back press order: an open confirm dialog is dismissed first. Otherwise the main menu closes,
    // a cancelable tool cancels, and any other tool is accepted.
    if (ConfirmCancelDialog.dismissFrom(rootView)) {
      // Nothing to do more.
    } else {
      // Let's close the menu
      if (menuState.currentPanel is MenuToolPanel) {
        menuState.onCloseClicked()
      } else if (menuState.currentPanel.isCancelable) {
        menuState.onCancelClicked()
      } else {
        menuState.onAcceptClicked()
      }
    }
  }

  open fun sendResult(result: EditorResult.Builder) {
    // With a broadcastName, the result is broadcast with broadcastName as the action and
    // broadcastPermission as the required permission. Otherwise it becomes the activity result, and
    // statuses other than done or canceled set no result.
    if (broadcastName != null) {
      // Implicit case
      val intent = result.intent
      intent.action = broadcastName
      sendBroadcast(intent, broadcastPermission)
    } else {
      // Explicit case
      when (result.status) {
        EditorResultStatus.DONE_WITHOUT_EXPORT, EditorResultStatus.EXPORT_DONE -> {
          setResult(Activity.RESULT_OK, result.intent)
        }
        EditorResultStatus.CANCELED -> {
          setResult(Activity.RESULT_CANCELED, result.intent)
        }
        else -> return
      }
    }
  }

  protected open fun accept() {
    menuState.popTool(false)
  }

  protected open fun cancel() {
    menuState.popTool(true)
  }

  /**
   * Open a confirm dialog
   */
  protected open fun confirmExit() {
    // Without modifications the editor closes at once and no confirmation is shown.
    if (stateHandler.hasModifications()) {
      val dialog = ConfirmCancelDialog(this)
      dialog.setListener {
        if (it) {
          finishCanceled()
        }
      }
      dialog.show(rootView)
    } else {
      finishCanceled()
    }
  }

  protected open fun resetLayerListSettings(layerListSettings: LayerListSettings) {
    layerListSettings.selectedLayer = null
  }

  /**
   * Closes the editor.
   */
  protected open fun closeEditor() {
    finish()
  }

  /**
   * Starts the export or returns the result without an export.
   *
   * @param stateHandler the state handler for this export
   */
  private fun handleSave(stateHandler: EditorStateHandler) {
    val implicit = broadcastName
    // In the implicit case the render service takes over, and onSaveResult is not called from
    // here.
    if (implicit != null) {
      // Implicit case
      RenderServiceLauncher.startService(this@EditorActivity, stateHandler, implicit, broadcastPermission)
    } else {
      // Explicit case
      val saveSettings = stateHandler[SaveSettings::class]

      val exporter: EditorSaveState = stateHandler[EditorSaveState::class]
      // EXPORT_IF_NECESSARY renders only when the exporter reports modifications.
      val shouldExport = when (saveSettings.outputMode) {
        OutputMode.EXPORT_ALWAYS -> true
        OutputMode.EXPORT_ONLY_SETTINGS_LIST -> false
        OutputMode.EXPORT_IF_NECESSARY -> exporter.hasModifications(false)
      }

      if (shouldExport) {
        // Start the spinner
        stateHandler[ProgressState::class].start()

        // Save from this activity after export
        exporter.export(this) { _, source, result ->
          onSaveResult(source, result, true)
        }
      } else {
        // Without an export, the loaded source URI is reported as both the source and the result.
        val sourceUri = stateHandler[LoadSettings::class].sourceUri
        onSaveResult(sourceUri, sourceUri, false)
      }
    }
  }
}
