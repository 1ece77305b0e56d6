package ly.img.android.pesdk.backend.layer.base

/**
 * A layer of the editor stage.
 */
interface Layer {
  /**
   * True while the layer must be resized and drawn again.
   */
  val isDirty: Boolean

  fun setSize(width: Int, height: Int)

  fun release()
}
