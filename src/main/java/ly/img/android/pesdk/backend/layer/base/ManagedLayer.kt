/*
 * Gives a layer a throttled update request, a held copy of the editor's show state and a registry
 * of lazily computed values. requestUpdate invalidates and renders at most once per main-thread
 * round trip and folds repeated calls into a single follow-up, while each LazyValue enrolls itself
 * so that a subclass's setup step can compute them all.
 */
package ly.img.android.pesdk.backend.layer.base

import ly.img.android.model.core.data.state.StateSnapshot
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TouchEvent

abstract class ManagedLayer(stateHandler: EditorStateHandler) : LayerBase(stateHandler) {
    private val detachedLazy = lazy {
        editorShowState.stageView == null
    }
    /**
     * Runs on the main thread after a request: it reopens the gate and, if calls came in
     * meanwhile, issues exactly one more request for all of them.
     */
    private val updateTask = object : ThreadUtils.MainThreadTask() {
        override fun run() {
            readyForUpdate = true
            if (updatePending) {
                updatePending = false
                requestUpdate()
            }
        }
    }
    private val lazyValues = mutableListOf<LazyValue<*>>()
    @Volatile
    private var readyForUpdate = true
    @Volatile
    private var updatePending = false
    /**
     * Taken when the layer is built; captureShowState overwrites its contents rather than
     * replacing the object.
     */
    private var showState: StateSnapshot = editorShowState.obtainSnapshot()

    override fun onTouchEvent(touchEvent: TouchEvent) {
    }

    override fun handleTouchEvent(event: TouchEvent): Boolean {
        return false
    }

    abstract fun initialize(): Boolean

    open fun captureShowState(showState: EditorShowState) {
        val clonedState: StateSnapshot = showState.obtainSnapshot()
        // The temporary snapshot is copied into the held one and then recycled, so only the held
        // object outlives this call.
        this.showState.set(clonedState)
        clonedState.recycle()
    }

    /**
     * Runs an update now, or once more after the running one if one is already running.
     */
    open fun requestUpdate() {
        // Example: three calls before updateTask runs give one immediate render, the next two only
        // set updatePending, and updateTask then makes a single second request.
        if (readyForUpdate) {
            readyForUpdate = false
            if (isDrawInUi) {
                commitEditorState()
            }
            editorShowState.requestRender()
            ThreadUtils.runOnMainThread(updateTask)
        } else {
            updatePending = true
        }
    }

    protected fun getLazyValues(): List<LazyValue<*>> {
        return lazyValues
    }

    /**
     * Each instance adds itself to lazyValues when constructed, so only instances created before
     * setup are computed there; value returns whatever the last compute() stored.
     */
    protected inner class LazyValue<T : Any> constructor(private val factory: () -> T) {
        private var cached: Any? = null

        init {
            lazyValues.add(this)
        }

        @Suppress("UNCHECKED_CAST")
        val value: T
            get() {
                return cached as T
            }

        fun compute() {
            cached = factory.invoke()
        }

        override fun toString(): String {
            return value.toString()
        }
    }
}
