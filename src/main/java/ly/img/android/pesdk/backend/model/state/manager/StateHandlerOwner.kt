package ly.img.android.pesdk.backend.model.state.manager

interface StateHandlerOwner {
    var stateHandler: StateHandler

    /**
     * Only stores the handler. An implementer that overrides this decides what else happens on
     * assignment.
     */
    fun assignStateHandler(stateHandler: StateHandler) {
        this.stateHandler = stateHandler
    }
}
