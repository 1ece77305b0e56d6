package ly.img.android.pesdk.backend.model.state.manager

/**
 * A value that restores itself from an undo dump.
 */
interface Revertible {
    fun restore(state: Any?)
}
