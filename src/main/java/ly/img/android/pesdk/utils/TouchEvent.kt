package ly.img.android.pesdk.utils

import android.view.MotionEvent
import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.MultiRectMatrix
import ly.img.android.result.pool.Nestable
import ly.img.android.result.pool.ObjectPool
import kotlin.math.hypot

/**
 * A touch of a view: the positions of up to two pointers that stay down and their change since the
 * gesture started. A gesture (re)starts whenever the number of pointers changes. Positions are
 * mapped back through a transformation that maps the target space to the view; [screenEvent] holds
 * the same touch in view coordinates. Pooled: [recycle] it after use.
 */
class TouchEvent private constructor() : Nestable {
  override var next: Nestable? = null

  private var action = MotionEvent.ACTION_CANCEL
  private var count = 0
  private val positions = FloatArray(4)
  private val startPositions = FloatArray(4)
  private var screen: TouchEvent? = null
  private var firstMove = false

  /**
   * This touch in view coordinates; it is recycled together with this event.
   */
  val screenEvent: TouchEvent
    get() = screen ?: this

  /**
   * The number of pointers that stay down after this event.
   */
  fun pointerCount() = if (isUp) 0 else count

  /**
   * True if a gesture starts with this event: the first pointer went down or the pointer count changed.
   */
  val isDown: Boolean
    get() = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP

  /**
   * True if the last pointer went up or the touch was cancelled.
   */
  val isUp: Boolean
    get() = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL

  /**
   * True for the first move of a one finger gesture.
   */
  val isPanGesture: Boolean
    get() = firstMove && count == 1

  /**
   * True for the first move of a two finger gesture.
   */
  val isScaleGesture: Boolean
    get() = firstMove && count == 2

  /**
   * @return the (x, y) position of the pointer [index]
   */
  fun getPosition(index: Int) = floatArrayOf(positions[index * 2], positions[index * 2 + 1])

  /**
   * True if the first pointer lies in [rect].
   */
  fun hitTest(rect: MultiRect) = count > 0 && rect.contains(positions[0], positions[1])

  /**
   * The change since the gesture started: the move of the pointers' centre and the ratio of
   * their distances. Recycle it after use.
   */
  fun obtainTransformDifference(): TransformDiff = TransformDiff.POOL.acquireOrCreate().also {
    if (count > 0) {
      it.xDiff = center(positions, 0) - center(startPositions, 0)
      it.yDiff = center(positions, 1) - center(startPositions, 1)
      if (count > 1) {
        val startSpan = span(startPositions)
        it.scale = if (startSpan > 0f) span(positions) / startSpan else 1f
      }
    }
  }

  private fun center(points: FloatArray, axis: Int) =
      if (count > 1) (points[axis] + points[2 + axis]) / 2f else points[axis]

  private fun span(points: FloatArray) = hypot(points[2] - points[0], points[3] - points[1])

  private fun setFrom(event: MotionEvent) {
    action = event.actionMasked
    val skip = if (action == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
    count = 0
    for (i in 0 until event.pointerCount) {
      if (i == skip || count == 2) continue
      positions[count * 2] = event.getX(i)
      positions[count * 2 + 1] = event.getY(i)
      count++
    }
    if (isDown) {
      positions.copyInto(gestureStart)
      gestureMoved = false
    }
    firstMove = action == MotionEvent.ACTION_MOVE && !gestureMoved
    gestureMoved = gestureMoved || firstMove
    gestureStart.copyInto(startPositions)
  }

  private fun mapFrom(source: TouchEvent, inverted: MultiRectMatrix) {
    action = source.action
    count = source.count
    firstMove = source.firstMove
    inverted.mapPoints(positions, source.positions)
    inverted.mapPoints(startPositions, source.startPositions)
  }

  override fun reset() {
    screen?.recycle()
    screen = null
    count = 0
  }

  override fun recycle() = POOL.release(this)

  /**
   * The change of a gesture, see [obtainTransformDifference].
   */
  class TransformDiff : Nestable {
    override var next: Nestable? = null
    var xDiff = 0f
    var yDiff = 0f
    var scale = 1f

    override fun reset() {
      xDiff = 0f
      yDiff = 0f
      scale = 1f
    }

    override fun recycle() = POOL.release(this)

    companion object {
      internal val POOL = ObjectPool(100) { TransformDiff() }
    }
  }

  companion object {
    private val POOL = ObjectPool(100) { TouchEvent() }

    /**
     * The pointer positions at the start of the current gesture, in view coordinates; touches
     * reach the views one after another on the main thread.
     */
    private val gestureStart = FloatArray(4)
    private var gestureMoved = false

    /**
     * @return the touch in view coordinates
     */
    @JvmStatic
    fun obtain(event: MotionEvent): TouchEvent = POOL.acquireOrCreate().also {
      it.setFrom(event)
    }

    /**
     * @param transformation maps the target coordinates to the view; the positions are mapped back.
     */
    @JvmStatic
    fun obtain(event: MotionEvent, transformation: MultiRectMatrix): TouchEvent {
      val screen = obtain(event)
      val inverted = MultiRectMatrix.obtain()
      transformation.invert(inverted)
      return POOL.acquireOrCreate().also {
        it.mapFrom(screen, inverted)
        it.screen = screen
        inverted.recycle()
      }
    }
  }
}
