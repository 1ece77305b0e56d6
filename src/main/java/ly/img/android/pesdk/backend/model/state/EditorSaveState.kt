package ly.img.android.pesdk.backend.model.state

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import ly.img.android.R
import ly.img.android.gl.quad.GlResource
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.roxoperator.OperationManager
import ly.img.android.pesdk.backend.operator.roxoperator.RoxOperation
import ly.img.android.pesdk.utils.DebugLog
import ly.img.android.pesdk.utils.GalleryExporter
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * EditorSaveState can be used to export the settings
 * via the [startExport] or [export] method as [RoxOperation]s.
 *
 * @see RoxOperation
 *
 * @see getExportOperations
 * @see startExport
 */
class EditorSaveState : ImglyState() {

    /**
     * The desired Uri for the output file.
     */
    var outputUri: Uri? = null
    /**
     * Read by the render loop in startExport and cleared by onExportDone, possibly from another
     * thread. Volatile makes the cleared value visible so the loop can end.
     */
    @Volatile
    private var exporting: Boolean = false

    private var exportCallback: ExportCallback? = null

    /**
     * Null means not yet resolved. exportType then falls back to SaveSettings.
     */
    private var exportTypeValue: ExportFormat? = null

    /**
     * Query the desired format.
     *
     * @return the set or preferred ExportFormat
     *
     * @see SaveSettings.exportFormat
     */
    val exportType: ExportFormat
        get() {
            // Resolution order is the cached value first, then SaveSettings.exportFormat.
            var type = exportTypeValue
            if (type == null) {
                type = getState(SaveSettings::class).exportFormat
            }

            if (type === ExportFormat.AUTO) {
                val state = getStateModel(LoadState::class.java)
                // AUTO becomes MP4 for any non-image source. For images, PNG and GIF map to PNG,
                // and anything else, including a missing image source, maps to JPEG.
                type = if (state.sourceType != LoadState.SourceType.IMAGE) {
                    ExportFormat.VIDEO_MP4
                } else {
                    when (state.imageSource?.imageFormat) {
                        ImageFileFormat.PNG, ImageFileFormat.GIF -> ExportFormat
                            .IMAGE_PNG
                        else -> ExportFormat.IMAGE_JPEG
                    }
                }
            }

            // Caches the resolved format so later reads skip the lookup. reset() clears it.
            exportTypeValue = type
            return type
        }

    /**
     * Returns an array of operation classes that are used for export.
     *
     * @return returns the Operations for the export that are listed in the export stack resource.
     */
    fun getExportOperations(): Array<Class<out RoxOperation>> {
        return ResourceUtils.recursiveClassArray(R.array.imgly_operator_export_stack,
                RoxOperation::class.java)
    }

    /**
     * Returns true if an export is started with the method [startExport].
     */
    val isExporting: Boolean
        get() = exporting

    /**
     * Returns true if the transform, filter, focus, color adjustment, trim (unless excluded)
     * or layer settings have modifications.
     *
     * @return true if there are modifications
     */
    fun hasModifications(excludeTrim: Boolean): Boolean {
        // `or` does not short-circuit, so every state check always runs.
        val changed = hasStateByClassName("ly.img.android.pesdk.backend.model.state.TransformSettings") or
                hasStateByClassName("ly.img.android.pesdk.backend.model.state.FilterSettings") or
                hasStateByClassName("ly.img.android.pesdk.backend.model.state.FocusSettings") or
                hasStateByClassName("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings")
        val changedWithTrim = if (!excludeTrim) {
            changed or hasStateByClassName("ly.img.android.pesdk.backend.model.state.TrimSettings")
        } else {
            changed
        }
        // Layer changes always count, whatever the value of excludeTrim.
        return hasState(LayerListSettings::class.java) or changedWithTrim
    }


    /**
     * Call this method if the registered [ExportCallback] should be performed.
     */
    fun onExportDone() {

        // exportCallback is only set on the stage-view path. On the offscreen path it is null, and
        // startExport calls the callback itself.
        if (exportCallback != null) {
            val loadSettings = getStateModel(LoadSettings::class.java)
            val sourceUri = loadSettings.sourceUri
            val exportUri = outputUri
            val finalStateHandler = this.stateHandler
            ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadTask() {
                override fun run() {
                    exportCallback!!.onExported(finalStateHandler, sourceUri, exportUri)
                }
            })
        }
        // Clearing this ends the do-while render loop in startExport.
        exporting = false
        dispatchAction("EditorSaveState.EXPORT_DONE")
    }

    /**
     * Sets [outputUri] to the output the [SaveSettings] chose, then runs [block].
     */
    fun exportToGallery(context: Context, block: () -> Unit) {
        // Clears the cached format so exportType re-resolves from the current SaveSettings.
        reset()
        val settings = getState(SaveSettings::class)
        when (settings.outputType) {
            OutputType.TEMP -> {
                val suffix = exportType.fileExtension
                try {
                    // On IOException, outputUri stays null and block still runs.
                    outputUri = Uri.fromFile(File.createTempFile("imgly_", suffix))
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            OutputType.USER_URI -> this.outputUri = settings.outputUri
            // The gallery Uri arrives asynchronously. block runs inside that callback after
            // outputUri is set, and the return stops it from running a second time.
            OutputType.GALLERY_URI -> {
                val format = exportType
                // Uses an empty folder when none is set. The file name defaults to the current
                // time in milliseconds before formatting.
                val folder = settings.outputFolder ?: ""
                GalleryExporter.createGalleryUri(
                        context,
                        format,
                        folder,
                        SaveSettings.nameFormatter(settings.outputName ?: System.currentTimeMillis().toString())
                ) {
                    this.outputUri = it
                    block()
                }
                return
            }
            else -> return
        }
        // Reached only for TEMP and USER_URI. Other output types never call block.
        block()
    }

    fun reset() {
        outputUri = null
        exportTypeValue = null
    }

    /**
     * Start an export. After this was done your registered [ExportCallback] is executed
     * with the given state.
     *
     * @param context the context that's needed to create a state from ImglyStates
     * @param callback the interface to observe the done export that is invoked on the main thread
     *
     * @see RoxOperation
     */
    fun export(context: Context?, callback: (EditorStateHandler, Uri?, Uri?) -> Unit) {
        // Adapts the lambda to ExportCallback and tracks no progress.
        startExport(context, object : ExportCallback {
            override fun onExported(stateHandler: EditorStateHandler, sourceUri: Uri?, exportUri: Uri?) {
                callback(stateHandler, sourceUri, exportUri)
            }
        }, null)
    }

    /**
     * Start an export. After this was done your registered [ExportCallback] is executed
     * with the given state.
     *
     * Optionally a progress interface can be set. If it is not null, it is executed from time to time
     * with the current progress from 0.0 to 1.0 .
     * If `progressListener` equals `null` then no progress is tracked.
     *
     * @param context the context that's needed to create a state from ImglyStates
     * @param callback the interface to observe the done export that is invoked on the main thread
     * @param progressListener a optional listener for getting the current progress
     *
     * @see RoxOperation
     */
    fun startExport(context: Context?, callback: ExportCallback, progressListener: ProgressState
    .ProgressListener?) {
        // Set before dispatching the start action so listeners already see isExporting as true.
        this.exporting = true
        dispatchAction("EditorSaveState.EXPORT_START")

        val editorShowState = getStateModel(EditorShowState::class.java)
        val stageView = editorShowState.stageView
        // With a stage view, the view performs the export and onExportDone later calls the stored
        // callback.
        if (stageView != null) {
            this.exportCallback = callback
            if (progressListener != null) {
                val progressState = getStateModel(ProgressState::class.java)
                progressState.setProgressListener(progressListener)
            }

            stageView.requestExport()
        } else {
            this.exportCallback = null
            // Held across the thread switch. It is released on the main thread after the callback
            // returns, or on the GL thread when the load or render throws.
            ThreadUtils.acquireRenderLock()
            GlResource.runWithGlContext {
                try {
                    var stateHandler = this.stateHandler
                    // With no attached handler, a new one is built from settingsList, which is why
                    // context is needed here.
                    if (stateHandler == null) {
                        stateHandler = EditorStateHandler(context, this.settingsList as StateHandler)
                    }

                    val loadState = stateHandler[LoadState::class]
                    loadState.loadSource()

                    // Without a given output Uri, it is the one the SaveSettings chose.
                    if (outputUri == null) {
                        exportToGallery(context!!) {}
                    }

                    val showState = stateHandler[EditorShowState::class]
                    // A fixed 1000 x 1000 stage rect is used, since there is no view to take a size
                    // from.
                    showState.setStageRect(0, 0, 1000, 1000)

                    val operationManager = OperationManager(stateHandler, true)
                    operationManager.setExportOperations(*this.getExportOperations())

                    if (progressListener != null) {
                        val progressState = stateHandler[ProgressState::class]
                        progressState.setProgressListener(progressListener)
                    }

                    // Fetched regardless of progressListener, because onExportStart must always be
                    // called.
                    val progressState = stateHandler[ProgressState::class]
                    progressState.onExportStart()
                    DebugLog.log("Renderer", "start rendering")
                    // A do-while renders at least one frame and keeps rendering until onExportDone
                    // clears exporting.
                    do {
                        DebugLog.log("Renderer", "render frame")
                        operationManager.render(false)
                        DebugLog.log("Renderer", "after render frame")
                    } while (isExporting)
                    DebugLog.log("Renderer", "render done")

                    val sourceUri = stateHandler[LoadSettings::class].sourceUri
                    // Read after the loop, so the Uri set during export is the one passed on.
                    val outputUri = this.outputUri
                    val finalStateHandler: EditorStateHandler = stateHandler
                    ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadTask() {
                        override fun run() {
                            callback.onExported(finalStateHandler, sourceUri, outputUri)
                            // Released after the callback so no other render starts while it runs.
                            ThreadUtils.releaseRenderLock()
                        }
                    })
                } catch (e: Throwable) {
                    ThreadUtils.releaseRenderLock()
                    throw e
                }
            }
        }
    }

    /**
     * Defines a Callback invoked if an export is done.
     *
     * @see RoxOperation
     * @see startExport
     */
    interface ExportCallback {

        fun onExported(stateHandler: EditorStateHandler, sourceUri: Uri?, exportUri: Uri?)
    }
}
