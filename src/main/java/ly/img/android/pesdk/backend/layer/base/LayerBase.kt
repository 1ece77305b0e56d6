package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.graphics.Rect
import androidx.annotation.Keep
import ly.img.android.AppContextProvider
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerOwner
import ly.img.android.pesdk.backend.views.CanvasDrawable
import ly.img.android.result.pool.MultiRectMatrix

abstract class LayerBase @Keep constructor(override var stateHandler: EditorStateHandler)
    : CanvasDrawable, Layer, StateHandlerOwner {
    private var drawInUi = false
    @JvmField
    protected var uiDensity: Float
    @JvmField
    protected var attached = false
    @JvmField
    protected var paused = false

    /**
     * The state is fetched on first use, not during construction.
     */
    private val showStateLazy = lazy { stateHandler.getStateModel(EditorShowState::class.java) }

    protected val editorShowState: EditorShowState
        get() = showStateLazy.value

    /**
     * Whether this layer draws into the UI.
     */
    protected val isDrawInUi: Boolean
        get() = drawInUi

    init {
        // Density is read once at construction; later changes to display metrics are not picked
        // up.
        uiDensity = AppContextProvider.getAppResource().displayMetrics.density
    }

    /**
     * Invalidates the UI of the editor.
     */
    fun commitEditorState() {
        editorShowState.invalidateUi()
    }

    /**
     * Set whether this layer draws into the UI.
     *
     * @param willDrawUi if `true` this layer registers itself for drawing into the UI while attached.
     * @see .isDrawInUi
     * @see .attachToUi
     * @see .detachFromUi
     */
    protected fun setDrawInUi(willDrawUi: Boolean) {
        drawInUi = willDrawUi
        // While detached, only the flag is stored. onAttachedToUI applies it at the next attach.
        if (attached) {
            if (willDrawUi) {
                editorShowState.addDrawable(this)
            } else {
                editorShowState.removeDrawable(this)
            }
        }
    }

    /**
     * Attaches this layer to the UI.
     *
     * @return `true` if the layer was not attached before
     * @see .detachFromUi
     * @see .setDrawInUi
     * @see .isDrawInUi
     */
    override fun attachToUi(): Boolean {
        if (!attached) {
            // attached is set before the callback, so a setDrawInUi call inside onAttachedToUI
            // registers the layer right away.
            attached = true
            onAttachedToUI(stateHandler)
            stateHandler.attach(this)
            return true
        }
        // Attaching an already attached layer changes nothing and returns false.
        return false
    }

    /**
     * Called when this layer gets attached to the UI.
     */
    @Keep
    protected open fun onAttachedToUI(stateHandler: EditorStateHandler) {
        // The stored drawInUi flag is re-applied on every attach.
        if (drawInUi) {
            editorShowState.addDrawable(this)
        } else {
            editorShowState.removeDrawable(this)
        }
    }

    /**
     * Called when this layer gets detached from the UI.
     *
     * @param stateHandler the [EditorStateHandler] of this layer
     * @see .attachToUi
     * @see .setDrawInUi
     * @see .isDrawInUi
     */
    @Keep
    protected open fun onDetachedFromUI(stateHandler: EditorStateHandler) {
        editorShowState.removeDrawable(this)
    }

    override fun detachFromUi(): Boolean {
        if (attached) {
            attached = false
            // This is the reverse order of attachToUi: the layer leaves the state handler before
            // its detach callback runs.
            stateHandler.detach(this)
            onDetachedFromUI(stateHandler)
            return true
        }
        return false
    }

    /**
     * Is called if the width or height of this Layer changes.
     */
    override fun onSizeChanged(width: Int, height: Int) {}

    final override var isDirty = true
        private set

    override fun setSize(width: Int, height: Int) {
        isDirty = false
        onSizeChanged(width, height)
        onRectChanged(Rect(0, 0, width, height))
    }

    /**
     * The current transformation from the image to the stage.
     */
    protected val transformation: MultiRectMatrix
        get() = transformationHolder.also { holder ->
            editorShowState.obtainTransformation().also { holder.set(it) }.recycle()
        }
    private val transformationHolder = MultiRectMatrix.permanent()

    override fun onDrawUi(canvas: Canvas) {}

    override fun resume() {
        paused = false
    }

    override fun pause() {
        paused = true
    }
}
