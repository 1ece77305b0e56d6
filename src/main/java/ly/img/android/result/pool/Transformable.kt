package ly.img.android.result.pool

/**
 * A pooled object that is reset when it is taken from its pool again.
 */
interface Transformable {
  fun reset()
}
