package ly.img.android.pesdk.backend.operator.rox.saver

import android.os.SystemClock
import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.ReusableBitmapHolder
import ly.img.android.playback.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerOwner
import ly.img.android.pesdk.backend.operator.roxoperator.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.api.Request
import kotlin.reflect.KProperty

/**
 * Base Export Abstraction
 * A [RoxSaver] iterate in saveProcess over chunks of data. This can be a list, image tile or video frame.
 * The function [doAChunkOfWork] wil takes the [saveOperation] and the state of the current iteration and process the
 * given chunk.
 *
 * @param saveOperation the operation with the original UI state for the given export process
 *
 * @property lowPriority when true, each call of [doAChunkOfWork] processes only one chunk
 */
abstract class RoxSaver(private var saveOperation: RoxSaveOperation) : StateHandlerOwner {
  /**
   * Integer division gives a budget of 1000 / 30 = 33 ms per call.
   */
  companion object {
    // Bounds the time spent in one call of doAChunkOfWork() to one preview frame
    private const val TARGET_PREVIEW_FPS = 30
  }

  /**
   * Will be true when the process has finished.
   */
  @Volatile
  var isFinished: Boolean = false
    private set

  /**
   * True if this [RoxSaver] has already started
   */
  var isStarted: Boolean = false
    private set

  /**
   * Number of chunks processed since the export started
   */
  private var iterationStep = 0

  /**
   * When true, only a single chunk is processed per call of [doAChunkOfWork].
   */
  var lowPriority = false

  private var previewTexture: GlTexture? = null

  /**
   * Taken from the save operation, so this saver reads the same state as that export.
   */
  override var stateHandler: EditorStateHandler = saveOperation.stateHandler

  /**
   * Only PROCESSING advances iterationStep. INIT_PHASE retries the same step, and DONE ends the
   * export.
   */
  protected enum class ChunkState {
    INIT_PHASE,
    PROCESSING,
    DONE,
  }

  /**
   * Start a chunk of work
   * Returns the latest preview texture or null.
   */
  fun doAChunkOfWork(): GlTexture? {
    // Runs once per saver. Setup blocks are initialized before startExport() so it can already
    // read their values.
    if (!isStarted) {
      isStarted = true
      iterationStep = 0

      setupBlocks.forEach { it.initialize() }
      startExport()
    }

    startChunkBench()

    // The do-while always processes at least one chunk, even if the deadline has already passed.
    val targetTime = SystemClock.uptimeMillis() + (1000 / TARGET_PREVIEW_FPS)
    do {
      when (processChunk(iterationStep)) {
        ChunkState.INIT_PHASE -> {
          // We don't finish the save operation if we need to wait to be able to continue working
          isFinished = false
        }
        ChunkState.DONE -> {
          // We are done with everything
          isFinished = true
        }
        ChunkState.PROCESSING -> {
          // When we have processed a started chunk then increment the step
          iterationStep++
        }
      }
    } while (!isFinished && !lowPriority && targetTime >= SystemClock.uptimeMillis())

    // Runs before finishingExport(), so the per-call bench is always closed before the export is
    // finished.
    interruptChunkBench()

    if (isFinished) {
      finishingExport()
    }

    // The texture is handed out only once. Later calls return null unless updatePreviewTexture()
    // sets a new one.
    val previewTexture = previewTexture
    this.previewTexture = null
    return previewTexture
  }

  protected abstract fun processChunk(iterationStep: Int): ChunkState

  /**
   * Extension point for the start of each call of doAChunkOfWork()
   */
  abstract fun startChunkBench()

  /**
   * Extension point, called once on the first call of doAChunkOfWork()
   */
  abstract fun startExport()

  /**
   * Extension point for the end of each call of doAChunkOfWork()
   */
  abstract fun interruptChunkBench()

  /**
   * Extension point for [RoxSaver], called on export is done.
   */
  abstract fun finishingExport()

  /**
   * Use this function to request a texture from the given stack.
   * If the current request is already done you will get that texture, else null.
   *
   * Using this function will hide the boilerplate of allocation a holder and all the recycling.
   *
   * @return a texture or null
   */
  fun requestTile(
    area: MultiRect,
    scale: Float = 1f,
  ): GlTexture? {
    // The pooled holder is recycled before returning, whether or not the request gave a texture.
    val currentHolder: ReusableBitmapHolder = ReusableBitmapHolder.POOL.acquireOrCreate()

    val request: Request = Request.obtain(currentHolder).apply {
      setInput(area)
      setPreviewMode(false)
      setScale(scale)
    }

    val result = saveOperation.requestSourceAsTextureIfDone(request)

    currentHolder.recycle()
    return result
  }

  /**
   * Call this function to update the preview in UI while saving.
   */
  fun updatePreviewTexture(glTexture: GlTexture) {
    previewTexture = glTexture
  }

  /**
   * Marker meaning a SetupBlock has not been initialized yet.
   */
  private object Uninitialized

  private val setupBlocks = mutableListOf<SetupBlock<*>>()

  /**
   * Value that is created by [initializer] when the export starts.
   */
  protected inner class SetupBlock<T : Any>(private var initializer: () -> T) {
    // Holds Uninitialized until initialize() runs on the first doAChunkOfWork().
    private var value: Any? = Uninitialized

    init {
      // Registered in construction order, and initialize() is called in that same order.
      setupBlocks.add(this)
    }

    @Suppress("UNCHECKED_CAST")
    val result: T
      get() = value as T

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
      return result
    }

    fun initialize() {
      value = initializer()
    }

    override fun toString() = result.toString()
  }
}
