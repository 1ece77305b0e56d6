package ly.img.android.pesdk.backend.layer.base

import ly.img.android.gl.quad.GlResource
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo

/**
 * Managed layer that is set up lazily and drawn through [draw].
 */
abstract class StateLayer(stateHandler: EditorStateHandler)
    : ManagedLayer(stateHandler) {

    private var reboundListener: GlResource? = null
    private var failed = false
    /**
     * Both flags start true, so the first draw runs the full setup and initialization.
     */
    private var needsSetup = true
    private var needsRebind = true

    protected fun setNeedsRebind(needsRebind: Boolean) {
        this.needsRebind = needsRebind
    }

    protected fun setNeedsSetup(needsSetup: Boolean) {
        this.needsSetup = needsSetup
    }

    override fun resume() {
        super.resume()
        // Both resume and pause request an update after changing paused.
        requestUpdate()
    }

    override fun pause() {
        super.pause()
        requestUpdate()
    }

    protected fun finalize() {
    }

    protected open fun onInitialized() {}

    open fun onReady(){}

    /**
     * Draws this layer.
     *
     * @param requested the requested area of this pass
     * @return true if this layer was drawn without failure
     */
    fun draw(requested: OperatorInfo): Boolean {
        failed = false
        if (needsSetup) {
            needsSetup = false
            needsRebind = true
            reboundListener = object : GlResource() {

                // After a rebind, setup and initialization run again on the next draw, and onReady
                // is called right away from the listener.
                override fun onRebound() {
                    super.onRebound()
                    needsSetup = true
                    needsRebind = true
                    onReady()
                }

                override fun onRelease() {
                    needsSetup = true
                    needsRebind = true
                }
            }
            // Lazy values are recomputed on every setup, including after a GL release.
            getLazyValues().forEach() {
                it.compute()
            }
        }

        if (needsRebind) {
            needsRebind = !initialize()
            // onInitialized runs only after a successful initialize(), once per setup or rebind.
            if(!needsRebind){
                onInitialized()
            }
        }

        if (!needsRebind) {
            onDraw(requested)
            return !failed
        }
        return false
    }

    /**
     * Implementation of the Draw method.
     *
     * @param requested the requested area of this pass
     */
    protected abstract fun onDraw(requested: OperatorInfo)
}
