package ly.img.android.result.pool

/**
 * A pooled object that can carry a chain of further pooled objects, recycled together with it.
 */
interface Nestable : Transformable {
  var next: Nestable?

  override fun reset() {}

  fun recycle()
}
