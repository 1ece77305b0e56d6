/*
 * Lets an implementer receive its EditorStateHandler, stored in stateHandler.
 */
package ly.img.android.pesdk.backend.model.state.manager

interface StateHandlerOwner {
    var stateHandler: EditorStateHandler

    fun bindStateHandler(stateHandler: EditorStateHandler) {
        this.stateHandler = stateHandler
    }
}
