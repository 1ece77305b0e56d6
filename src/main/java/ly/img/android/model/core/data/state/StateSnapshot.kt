package ly.img.android.model.core.data.state

import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.MultiRectMatrix
import ly.img.android.result.pool.Nestable
import ly.img.android.result.pool.ObjectPool

/**
 * A copy of the stage state at one moment: the stage rect and the transformation from the image
 * to the stage. Pooled: [recycle] it after use.
 */
class StateSnapshot : Nestable {
  override var next: Nestable? = null

  val stageRect: MultiRect = MultiRect.permanent()
  val transformation: MultiRectMatrix = MultiRectMatrix.permanent()

  fun set(other: StateSnapshot) {
    stageRect.set(other.stageRect)
    transformation.set(other.transformation)
  }

  override fun recycle() = POOL.release(this)

  companion object {
    private val POOL = ObjectPool(100) { StateSnapshot() }

    @JvmStatic
    fun obtain(): StateSnapshot = POOL.acquireOrCreate()
  }
}
