/*
 * Runs an export as a render step. While the editor save state reports exporting, each doOperation
 * call creates a saver once, runs one chunk of its work, draws any returned texture into the
 * preview, and marks itself dirty until the saver reports it is finished. Outside an export it
 * forwards the source texture for the full stage with preview mode off. isStarted and saver are
 * shared by doOperation and onRelease, and whichever of them ends a started export releases the
 * export lock taken at the start, unless rendering headless. Two process-wide counters in the
 * companion decide whether the saver runs with low priority.
 */
package ly.img.android.pesdk.backend.operator.roxoperator

import androidx.annotation.Keep
import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.ReusableBitmapHolder
import ly.img.android.gl.programs.GlShapeDrawProgram
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.playback.GlTexture
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo
import ly.img.android.pesdk.backend.operator.rox.api.Request
import ly.img.android.pesdk.backend.operator.rox.saver.BitmapRoxSaver
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaver
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverJPEG
import ly.img.android.pesdk.utils.ThreadUtils

@Keep
open class RoxSaveOperation : RoxGlOperation() {

    /**
     * True from the first export chunk until the saver finishes or the operation is released, so
     * the export lock is acquired and released only once per export.
     */
    private var isStarted = false
    private var saver: RoxSaver? = null

    private val loadState: LoadState by lazy { stateHandler.getState(LoadState::class.java) }
    private val showState: EditorShowState by lazy { stateHandler.getState(EditorShowState::class.java) }
    private val editorSaveState: EditorSaveState by lazy { stateHandler.getState(EditorSaveState::class.java) }
    private val saveSettings: SaveSettings by lazy { stateHandler.getState(SaveSettings::class.java) }
    private val transformSettings: TransformSettings by lazy { stateHandler.getState(TransformSettings::class.java) }

    private val screenShape by SetupDelegate(::GlRect)
    private val drawToScreenProgram by SetupDelegate(::GlShapeDrawProgram)

    companion object {
        // Low priority needs both counters above zero. For example, one low priority lock with
        // zero background tasks still exports at normal priority. Each acquire must be paired with
        // a release, because the counts are not clamped and an extra release makes them negative.
        private val instancedForceLowPriority = AtomicInteger(0)
        private val backgroundTaskCount = AtomicInteger(0)

        /**
         * Registers a background task.
         * While at least one background task and one low priority lock are acquired,
         * the export runs with low priority.
         *
         * @see acquireLowPriorityBackgroundEncoding
         */
        @JvmStatic
        fun acquireBackgroundEncoding() {
            backgroundTaskCount.incrementAndGet()
        }

        /**
         * Acquires a low priority lock.
         * This has no effect if no background task is acquired
         *
         * @see acquireBackgroundEncoding
         */
        @JvmStatic
        fun acquireLowPriorityBackgroundEncoding() {
            instancedForceLowPriority.incrementAndGet()
        }

        /**
         * return true if there is at least one background task running
         */
        @JvmStatic
        fun backgroundEncodingIsRunning(): Boolean {
            return backgroundTaskCount.get() > 0
        }

        /**
         * Releases the background task.
         *
         * @see acquireBackgroundEncoding
         */
        @JvmStatic
        fun releaseBackgroundEncoding() {
            backgroundTaskCount.decrementAndGet()
        }

        /**
         * Releases the low priority
         *
         * @see acquireLowPriorityBackgroundEncoding
         */
        @JvmStatic
        fun releaseLowPriorityBackgroundEncoding() {
            instancedForceLowPriority.decrementAndGet()
        }
    }

    private fun initSaver() {

        // For a video source, any exception while loading or constructing the video saver falls
        // back to the bitmap saver. Other sources support only JPEG and PNG, and any other export
        // type throws.
        saver = if (loadState.sourceType === LoadState.SourceType.VIDEO) {
            // Try to load reflectively the class RoxSaverVideo. If not present, fall back to the bitmap saver.
            try {
                Class.forName("ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverVideo")
                        .getConstructor(RoxSaveOperation::class.java).newInstance(this) as RoxSaver
            } catch (e: Exception) {
                BitmapRoxSaver(this)
            }
        } else {
            when (editorSaveState.exportType) {
                ExportFormat.IMAGE_JPEG -> RoxSaverJPEG(this)
                ExportFormat.IMAGE_PNG -> BitmapRoxSaver(this)
                else -> throw RuntimeException("Can not save unknown format")
            }
        }
    }

    override val estimatedMemoryConsumptionFactor = 0f

    override fun doOperation(requested: OperatorInfo): GlTexture? {
        if (editorSaveState.isExporting) {
            // Setup runs only on the first chunk of an export, so later chunks reuse the same
            // saver.
            if (!isStarted) {
                isStarted = true

                if (!isHeadlessRendered) {
                    ThreadUtils.acquireExportLock()
                }

                initSaver()
            }

            val saver = saver
                    ?: throw RuntimeException("Export Saver lost")

            // Priority is recomputed on every chunk, so counter changes made during an export take
            // effect on the next chunk.
            saver.lowPriority = instancedForceLowPriority.get() > 0 && backgroundTaskCount.get() > 0

            val tex = saver.doAChunkOfWork()
            if (tex != null) {
                showTextureInPreview(tex)
            }


            // On finish, the product is notified before the save state. Clearing saver lets the
            // next export build a fresh one.
            if (saver.isFinished) {
                saveSettings.product.onExportFinished()
                editorSaveState.onExportDone()

                if (isStarted) {
                    isStarted = false

                    if (!isHeadlessRendered) {
                        ThreadUtils.releaseExportLock()
                    }
                }

                this.saver = null
            } else {
                // An unfinished export marks the operation dirty so it is rendered again for the
                // next chunk.
                flagAsDirty()
            }

            // While exporting, no texture is passed on to the caller.
            return null
        }

        // Outside an export, the source is requested at the full stage size, from (0, 0) to
        // stageWidth by stageHeight, with preview mode off. The request is recycled once the
        // texture is obtained.
        val request = Request.obtain(requested)
        request.setPreviewMode(false)
        val stageRect = MultiRect.obtain(0, 0, showState.stageWidth, showState.stageHeight)
        request.setInput(stageRect)
        stageRect.recycle()
        val gtex = requestSourceAsTexture(request)

        request.recycle()

        return gtex
    }

    override fun glSetup(): Boolean {
        return true // nothing to set up
    }

    override fun onRelease() {
        super.onRelease()
        saver = null
        // The saver is gone with the context, so a running export starts again with the next
        // chunk, which takes the export lock again; it is released here.
        if (isStarted) {
            isStarted = false

            if (!isHeadlessRendered) {
                ThreadUtils.releaseExportLock()
            }
        }
    }

    // This method is only for visualisation. It draws the texture to the preview.
    protected fun showTextureInPreview(texture: GlTexture, destination: MultiRect? = null) {
        // An empty crop rect draws nothing. The crop rect is recycled in either case.
        val cropRect = transformSettings.cropRect
        if (!cropRect.isEmpty) {
            // Only without a destination is the shape recomputed, as a stage-sized rect centred on
            // the visible image rect. showRect and midRect are handed to the holder, which is
            // recycled once the shape is set.
            if (destination == null) {
                val holder = ReusableBitmapHolder.POOL.acquireOrCreate()

                val showRect = showState.obtainVisibleImageRect()
                holder.adopt(showRect)

                val midRect = MultiRect.generateCenter(showRect.centerX(), showRect.centerY(), showState.stageWidth.toFloat(), showState.stageHeight.toFloat())
                holder.adopt(midRect)

                midRect.sort()

                screenShape.setStageShape(midRect, showState.stageWidth, showState.stageHeight)

                holder.recycle()
            }

            // The program must be enabled on the shape before the texture is bound and drawn, and
            // the shape is disabled afterwards.
            screenShape.enable(drawToScreenProgram)
            drawToScreenProgram.setTexture(texture)
            screenShape.draw()
            screenShape.disable()
        }
        cropRect.recycle()
    }

}
