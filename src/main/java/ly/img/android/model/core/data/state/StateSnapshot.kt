package ly.img.android.model.core.data.state

import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.MultiRectMatrix
import ly.img.android.result.pool.ObjectPool

/**
 * A pooled copy of the stage rect and the transformation of the editor stage at one moment.
 */
class StateSnapshot {
  val stageRect: MultiRect = MultiRect.permanent()
  val transformation: MultiRectMatrix = MultiRectMatrix.permanent()

  fun set(other: StateSnapshot) {
    stageRect.set(other.stageRect)
    transformation.set(other.transformation)
  }

  fun recycle() = POOL.release(this)

  companion object {
    private val POOL = ObjectPool(10) { StateSnapshot() }

    @JvmStatic
    fun obtain(): StateSnapshot = POOL.acquireOrCreate()
  }
}
