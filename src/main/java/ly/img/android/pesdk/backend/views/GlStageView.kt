package ly.img.android.pesdk.backend.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.opengl.GLES20
import android.util.AttributeSet
import android.view.MotionEvent
import ly.img.android.R
import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.RectPool
import ly.img.android.result.pool.MultiRectMatrix
import ly.img.android.gl.quad.ScissorRegion
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.layer.base.Layer
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.operator.roxoperator.OperationManager
import ly.img.android.pesdk.backend.operator.roxoperator.RoxOperation
import ly.img.android.pesdk.backend.views.base.SurfaceCanvasView
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.TouchEvent

/**
 * Render view of the editor stage.
 * It renders the layer stack through the [OperationManager] and forwards touch events to the layers.
 */
public open class GlStageView @JvmOverloads constructor (
        context: Context,
        attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SurfaceCanvasView(context, attrs, defStyleAttr), OperationManager.ManagerCallback, EditorShowState.StageView {

    /**
     * The ROX Operation manager that runs the [RoxOperation] for this view
     * @see OperationManager
     */
    var roxOperator: OperationManager? = null

    /**
     * A matrix to describe the transformation between the stage coordinates space and the view space
     * @see glSafeTransformation
     */
    protected var uiSafeTransformation: MultiRectMatrix = MultiRectMatrix.permanent()

    /**
     * A matrix to describe the transformation between the stage coordinates space and the render quad
     * @see uiSafeTransformation
     */
    protected var glSafeTransformation: MultiRectMatrix = MultiRectMatrix.permanent()

    /** A Rect with the size of this View */
    protected var stage = Rect()

    /**
     * Decide if the UI Thread should also render this view.
     * If this value is set to true, the render calls will always be on the UI Thread.
     */
    private var allowBackgroundRender = false

    init {
        id = R.id.glGroundView
    }

    /** The stage background color as [red, green, blue, alpha]. */
    private var backgroundColor = floatArrayOf(0f, 0f, 0f, 1.0f)

    private var aspectRatio = Float.MIN_VALUE

    private var saveState: EditorSaveState? = null
    private var layerListSettings: LayerListSettings? = null
    private var transformSettings: TransformSettings? = null


    /**
     * Render and export current state to a bitmap
     */
    open fun renderToBitmap(): Bitmap {
        val frameBuffer = GlFrameBufferTexture()
        frameBuffer.setFilter(GLES20.GL_LINEAR)
        frameBuffer.setSize(width, height)

        try {
            frameBuffer.bind(true)
            roxOperator!!.render(true)
        } catch (e: Exception) {
            frameBuffer.releaseGlContext()
            throw e
        } finally {
            // Unbinding sits in finally so a failed render does not leave the buffer bound. A
            // failed render frees the buffer and passes its error on instead of returning a bitmap.
            frameBuffer.unbind()
        }

        val out = MultiRect.obtain()
        showState.fillStageRect(glSafeTransformation, out)

        val realRect = out.toRect()

        val x = realRect.left
        // GL frame buffers put the origin at the bottom left, so the top-left view rect is
        // flipped. With a stage height of 1000 and a rect bottom of 800, y = 200.
        val y = stage.height() - realRect.bottom
        val width = realRect.width()
        val height = realRect.height()

        // The pooled rects go back only after their values are copied into the ints above.
        RectPool.recycleItem(out)
        RectPool.release(realRect)

        val bitmap = if (useCrop)
            frameBuffer.getBitmap(x, y, width, height)
        else
            frameBuffer.bitmap
        // The frame buffer and its texture are freed once read, so no call leaves them behind.
        frameBuffer.releaseGlContext()
        return bitmap
    }

    /**
     * Enable the background rendering.
     * @see allowBackgroundRender
     */
    open fun enableBackgroundRender() {
        allowBackgroundRender = true
    }

    /**
     * Renders the export chain from now on, also while the preview is paused.
     */
    override fun requestExport() {
        enableBackgroundRender()
        requestRender()
    }

    /**
     *  Turn on the fitMode if the zoom is below 1.01
     */
    protected fun enableFitMode() {
        // The 1.01 threshold lets a zoom just above 1 still count as fit.
        if (showState.getZoom() < 1.01f)
            showState.setFitMode(true)
    }

    override fun onUpdate() {
        requestRender()
    }

    override fun equals(other: Any?): Boolean {
        // A stage view equals only itself, as its inherited hashCode expects.
        return this === other
    }

    override fun getAllowBackgroundRender(): Boolean {
        return allowBackgroundRender
    }

    override fun setupRoxOperator(): Boolean {
        // No operator is built until the stage has a positive size and a render state exists. In
        // that case roxOperator is left unchanged.
        if (stage.width() <= 0 || stage.height() <= 0 || showState.getRenderState() == null) {
            return false
        } else {
            roxOperator = OperationManager(stateHandler).apply {
                setPreviewOperations(*showState.getOperatorClasses())

                setExportOperations(*(ResourceUtils.recursiveClassArray(R.array.imgly_operator_export_stack, RoxOperation::class.java)))

                setListener(this@GlStageView)
            }

            return true
        }
    }

    override fun invalidate() {
        super.invalidate()
    }

    override fun onAttachStateHandler(stateHandler: EditorStateHandler?) {
        super.onAttachStateHandler(stateHandler)
        showState.setStageView(this)
        saveState = stateHandler!!.getStateModel(EditorSaveState::class.java)
        this.layerListSettings = stateHandler.getStateModel(LayerListSettings::class.java)
        this.transformSettings = stateHandler.getStateModel(TransformSettings::class.java)

        // The stage transformation is copied into uiSafeTransformation before the returned object
        // is recycled.
        showState.obtainTransformation().also {
            uiSafeTransformation.set(it)
        }.recycle()

        backgroundColor = stateHandler.getSettings(LayerListSettings::class.java).backgroundColor
        layerListSettings?.let { settings ->
            settings.lock()
            try {
                settings.layerSettingsList.forEach {
                    it.layer.isDirty
                }
            } finally {
                settings.unlock()
            }
        }

        updateLayerSizes()

        requestRender()
    }

    override fun onDetachStateHandler(stateHandler: EditorStateHandler) {
        super.onDetachStateHandler(stateHandler)

        // Every layer is released and leaves the UI under the lock before this view is removed from
        // the show state.
        forEachLayer {
            it.onRelease()
            it.detachFromUi()
        }

        showState.setStageView(null)
    }

    /**
     * Setup the gl state and render a frame.
     */
    override fun setupGlState() {
        // GL state is reset to a fixed baseline each frame, so earlier state does not carry into
        // the render.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_DITHER)
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
        GLES20.glDisable(GLES20.GL_SAMPLE_COVERAGE)
        GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST)

        // The scissor clear color follows the current background color on every frame.
        ScissorRegion.colorState.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3])

        renderFrame()
    }

    /**
     * Standard Android View draw call that draws the canvas drawables of the show state.

     * @param canvas An Android [Canvas] to draw on.
     */

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val canvasDrawables = showState.getCanvasDrawables()
        for (i in canvasDrawables.indices) {
            val canvasDrawable = canvasDrawables[i]
            canvasDrawable.onDrawUi(canvas)
        }
    }

    /**
     * Standard Android onSizeChanged [View] callback, updates the stage and the layer sizes.
     *
     * @param w    the new width
     * @param h    the new height
     * @param oldw the old width
     * @param oldh the old height
     */
    protected override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Float.MIN_VALUE marks "unset", so the ratio comes from the first size only and later
        // sizes keep it. If h is 0 the result is Infinity or NaN, and that value is kept.
        aspectRatio = if (aspectRatio == Float.MIN_VALUE) {
            w.toFloat() / h
        } else {
            aspectRatio
        }

        stage.set(0, 0, w, h)
        showState.setStageRect(0, 0, w, h)

        // The list is locked while it is iterated. Unlocking in finally keeps the lock from
        // staying held if a layer throws.
        layerListSettings?.let { settings ->
            settings.lock()
            try {
                settings.layerSettingsList.forEach {
                    val layer = it.layer
                    layer?.setSize(stage.width(), stage.height())
                }
            } finally {
                settings.unlock()
            }
        }
    }

    private var layerTouchActive: Boolean = false
    /**
     * Standard Android onTouchEvent of [View]
     *
     * Touch Event processing for the whole [View]
     *
     * @param event the original [MotionEvent]
     * @return true if the event is handled
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The transformation is copied so that no reference to uiSafeTransformation is handed out.
        // The copy goes back to its pool once the event is built.
        val transformation = uiSafeTransformation.copy()
        val touchEvent = TouchEvent.obtain(event, transformation)
        transformation.recycle()
        val handled = handleMotionEvent(touchEvent)
        touchEvent.recycle()
        return handled
    }

    /**
     * Passes the request on only if the show state can be updated or an export is running.
     *
     * @see postInvalidate
     */
    override fun setSurfaceValid(force: Boolean) {
        // Render requests are dropped unless the show state can update or an export is running.
        if (canUpdateShowState() || saveState?.isExporting == true) {
            super.setSurfaceValid(force)
        }
    }

    /**
     * @see ImgLyUISurfaceView.postInvalidate
     */

    @Deprecated("Use render() instead", replaceWith = ReplaceWith("render()", "ly.img.android.pesdk.backend.views.abstracts.ImgLyUISurfaceView"))
    override fun postInvalidate() {
        super.postInvalidate()
    }

    override fun requestRender() {
        // Passing false lets setSurfaceValid apply its own condition.
        setSurfaceValid(false)
    }

    fun updateLayerSizes() {
        if (canUpdateShowState()) {
            layerListSettings?.let { settings ->
                settings.lock()
                try {
                    settings.layerSettingsList.forEach {
                        val layer = it.layer
                        // Only dirty layers are resized here, while onSizeChanged resizes every
                        // layer.
                        if (layer.isDirty) {
                            layer.attachToUi()
                            layer.setSize(stage.width(), stage.height())
                        }
                    }
                } finally {
                    settings.unlock()
                }
            }

        }

    }

    /**
     * Call a RenderFrame on the [roxOperator]

     * @see OperationManager.render
     */
    open fun renderFrame() {
        // Rendering reads glSafeTransformation, which is a snapshot taken at frame start, so
        // changes to uiSafeTransformation during the frame do not reach it.
        glSafeTransformation.set(uiSafeTransformation)

        // In background mode, onFrameRendered and the per-frame export run only on the UI-thread
        // path below.
        if (allowBackgroundRender) {
            roxOperator!!.render(false)
            // The export is done: the next frames are the preview's again.
            if (saveState?.isExporting != true) {
                allowBackgroundRender = false
                requestRender()
            }
        } else {
            roxOperator!!.render(true)
            showState.onFrameRendered()

            if (shouldExport) {
                renderToBitmap()
            }
        }
    }

    /**
     * Start the rendering thread.
     */
    protected fun onStartRendering() {
        // The layers resume first, so their frame requests join the one of the start.
        forEachLayer { it.resume() }
        startRendering()
    }

    /**
     * Stop the rendering thread.
     */
    protected fun onStopRendering() {
        stopRendering()
        forEachLayer { it.pause() }
    }

    fun applyBackgroundColor(layerListSettings: LayerListSettings) {
        backgroundColor = layerListSettings.backgroundColor
        requestRender()
    }

    ///////////////////////////////////////////////////////////////////////////
    // UI Actions
    ///////////////////////////////////////////////////////////////////////////

    private var prevSingleTouch = false
    private var prevDoubleTouch = false
    /** True while a one-finger touch has not moved, so that lifting it is a tap. */
    private var clickPossible = false
    private var savedTranslateX: Float = 0f
    private var savedTranslateY: Float = 0f
    private var savedZoom: Float = 0f
    private var translateX = 0f
    private var translateY = 0f
    private var zoom = 1f
    private val transformCenter = FloatArray(2)
    private val screenOffset = FloatArray(2)

    open fun handleMotionEvent(event: TouchEvent): Boolean {
        // A layer that takes the one-finger touches itself, like an active pipette, gets them
        // before the stage's gestures; two fingers stay with the stage.
        if (!prevDoubleTouch && event.pointerCount() < 2 && layerHandlesTouch(event)) {
            return true
        }

        val singleTouch = showState.isEnabled(1) && event.pointerCount() == 1
        val doubleTouch = showState.isEnabled(2) && event.pointerCount() == 2

        val singleActivate = showState.isEnabled(4) && event.isPanGesture
        val doubleActivate = showState.isEnabled(8) && event.isScaleGesture

        // A running single or double touch gesture ignores events until the pointer count matches again
        if ((prevDoubleTouch || prevSingleTouch) && !doubleTouch && !singleTouch) {
            if (event.isUp) {
                if (layerTouchActive) {
                    layerTouchActive = false
                    showState.onLayerTouchEnd()
                }
                showState.onTouchEnd()
                prevSingleTouch = false
                prevDoubleTouch = false
            }
            return true
        }


        prevSingleTouch = singleTouch
        prevDoubleTouch = doubleTouch

        if (doubleActivate) {
            showState.onScaleStart()
        } else if (singleActivate) {
            clickPossible = false
            if (layerTouchActive) {
                layerTouchActive = false
                showState.onLayerTouchEnd()
            }

            // Select the top most layer that is hit
            var hitLayer: AbsLayerSettings? = null
            layerListSettings?.let { settings ->
                settings.lock()
                try {
                    // The list is searched from its last entry, and the first layer hit wins. If
                    // no layer is hit, the selection is cleared to null.
                    for (hitSettings in settings.layerSettingsList.reversed()) {
                        if (hitSettings.layer.consumesTouch(event)) {
                            hitLayer = hitSettings
                            break
                        }
                    }
                } finally {
                    settings.unlock()
                }
            }
            layerListSettings!!.selectedLayer = hitLayer

        } else if (singleTouch || doubleTouch) {
            if (layerTouchActive) {
                layerTouchActive = false
                showState.onLayerTouchEnd()
            }

            if (event.isDown) {
                // The values from the gesture start are stored so each move is applied to this
                // base rather than added onto the previous move.
                savedTranslateX = translateX
                savedTranslateY = translateY
                savedZoom = zoom
            } else {
                val change = event.screenEvent.obtainTransformDifference()

                val viewSize = MultiRect.obtain()
                showState.fillTransformedRect(viewSize)

                val crop = transformSettings!!.cropRect

                // Zoom is taken relative to the value saved at touch down and kept within 1 to
                // MAX_ZOOM, so it never drops below the fit size.
                zoom = MathUtils.clamp(savedZoom * change.scale, 1f, MAX_ZOOM)
                // The fit scale is the smaller of the two view/crop ratios, floored at 0.001, then
                // multiplied by zoom. For a 1000x800 view, a 2000x1000 crop and zoom 2 this gives
                // min(0.5, 0.8) * 2 = 1.0.
                val scale = Math.max(0.001f, Math.min(viewSize.width() / crop.width(), viewSize.height() / crop.height())) * zoom

                // Panning is limited to half of the scaled crop's overflow past the view, and is 0
                // when the crop fits. In the example above borderX = (2000 - 1000) / 2 = 500 and
                // borderY = (1000 - 800) / 2 = 100.
                val borderX = Math.max(0f, (scale * crop.width() - viewSize.width()) / 2)
                val borderY = Math.max(0f, (scale * crop.height() - viewSize.height()) / 2)

                // The drag delta is subtracted here, and screenOffset below subtracts translate
                // again, so the content follows the finger. The result is clamped so the crop
                // never leaves the view edge.
                translateX = MathUtils.clamp(savedTranslateX - change.xDiff, -borderX, borderX)
                translateY = MathUtils.clamp(savedTranslateY - change.yDiff, -borderY, borderY)

                transformCenter[0] = crop.centerX()
                transformCenter[1] = crop.centerY()
                screenOffset[0] = viewSize.centerX() - translateX
                screenOffset[1] = viewSize.centerY() - translateY

                showState.setTransform(scale, transformCenter, screenOffset)

                change.recycle()
                crop.recycle()
                viewSize.recycle()
            }
        } else {
            // Events that are neither gestures nor handled pointer counts are forwarded to the
            // selected layer, if there is one.
            if (event.isDown) {
                showState.onTouchStart()
                clickPossible = event.pointerCount() == 1
            }
            val layerSettings = layerListSettings!!.selectedLayer
            val layer = layerSettings?.layer
            if (layer != null) {
                layerTouchActive = true
                layer.onTouchEvent(event)
            }
            if (event.isUp) {
                if (clickPossible) {
                    selectClickedLayer(event)
                }
                showState.onTouchEnd()
            }
        }
        // Any up event resets the touch flags, whichever branch handled it.
        if (event.isUp) {
            clickPossible = false
            layerTouchActive = false
            prevSingleTouch = false
            prevDoubleTouch = false
        }
        return true
    }

    /**
     * @return true if a layer, the top most first, took the touch through its handleTouchEvent
     */
    private fun layerHandlesTouch(event: TouchEvent): Boolean {
        val settings = layerListSettings ?: return false
        settings.lock()
        try {
            return settings.layerSettingsList.reversed().any { it.layer.handleTouchEvent(event) }
        } finally {
            settings.unlock()
        }
    }

    /**
     * A tap selects the top most layer it hits that responds to clicks; a tap on no such layer
     * leaves the selection.
     */
    private fun selectClickedLayer(event: TouchEvent) {
        val settings = layerListSettings ?: return
        settings.lock()
        val clicked = try {
            settings.layerSettingsList.lastOrNull { it.layer.respondsToClick() && it.layer.consumesTouch(event) }
        } finally {
            settings.unlock()
        }
        if (clicked != null) {
            settings.selectedLayer = clicked
        }
    }

    open fun onShowStateUpdated(showState: EditorShowState) {
        // The stage transformation is copied into uiSafeTransformation before the returned object
        // is recycled, and then a new frame is requested.
        showState.obtainTransformation().also {
            uiSafeTransformation.set(it)
        }.recycle()
        // The image moved on the stage: the layers update what depends on it.
        forEachLayer { it.onUpdate() }
        requestRender()
    }

    /**
     * Calls [action] with every layer, bottom first, while the list is locked.
     */
    private inline fun forEachLayer(action: (Layer) -> Unit) {
        layerListSettings?.let { settings ->
            settings.lock()
            try {
                settings.layerSettingsList.forEach { action(it.layer) }
            } finally {
                settings.unlock()
            }
        }
    }

    open fun refresh() {
        requestRender()
    }

    public companion object Constants {
        private var MAX_ZOOM = 30f

        /** When set, every rendered frame is also rendered into a bitmap. */
        @Volatile
        private var shouldExport = false

        /** When set, [renderToBitmap] crops the bitmap to the stage rect. */
        @Volatile
        private var useCrop = false
    }
}
