package ly.img.android.pesdk.backend.operator.roxoperator

import android.graphics.Bitmap
import android.util.Log
import ly.img.android.AppContextProvider
import ly.img.android.gl.quad.GlResource
import ly.img.android.playback.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerOwner
import ly.img.android.pesdk.backend.operator.rox.api.OperatorBuilder
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo
import ly.img.android.pesdk.backend.operator.rox.api.OperatorOutput
import ly.img.android.pesdk.backend.operator.rox.api.OperatorSource
import ly.img.android.pesdk.backend.operator.rox.api.Request
import ly.img.android.pesdk.backend.operator.rox.api.RequestResult
import kotlin.reflect.KProperty

/**
 * A node in the operation graph.
 *
 * @property uiDensity The display density of the app resources
 *
 */
@Suppress("unused")
abstract class RoxOperation : GlResource(), StateHandlerOwner {
  /**
   * Copied from the manager's headlessRendered flag when the instance is created.
   */
  var isHeadlessRendered: Boolean = false
  /**
   * This will cache the operation result for a request.
   * Each operation will have it's own spot for cache
   */
  protected var cache: RequestResult = RequestResult.acquireOrCreate()

  /**
   * Starts true so the first render always runs doOperation.
   */
  protected var isDirty = true

  /**
   * This is the cachhed request
   */
  protected var cachedRequest: Request = Request.acquireOrCreate()

  /**
   * Read once, when the operation is constructed.
   */
  protected val uiDensity = AppContextProvider.getAppResource().displayMetrics.density

  private val sourceTextureId = -1

  var nextOperation: RoxOperation? = null
    set(value) {
      field?.prevOperation = null
      value?.prevOperation = this
      // A new predecessor makes the successor's cached result stale.
      value?.isDirty = true
      field = value
    }
  var nextExportOperation: RoxOperation? = null
    set(value) {
      field?.prevExportOperation = null
      value?.prevExportOperation = this
      field = value
    }
  /**
   * Follows the forward links to the operation that has no successor; a single operation returns
   * itself.
   */
  fun last(): RoxOperation = nextOperation?.last() ?: this
  fun lastAtExport(): RoxOperation = nextExportOperation?.lastAtExport() ?: this

  /**
   * The callback implementation, there will inserted an implementation from OperationManager
   */
  private var callback: OperationCallback? = null

  override lateinit var stateHandler: EditorStateHandler

  override fun bindStateHandler(stateHandler: EditorStateHandler) = super.bindStateHandler(stateHandler)


  /**
   * This method will be called with the current request, to generate the requested image
   */
  protected abstract fun doOperation(requested: OperatorInfo, source: OperatorSource)

  /**
   * Marks this operation as dirty and notifies the callback
   */
  open fun flagAsDirty() {
    isDirty = true
    callback?.onDirty(this)
  }

  /**
   * Returns how much memory this operation is estimated to consume, as a factor
   */
  protected abstract val estimatedMemoryConsumptionFactor: Float

  protected val canCache: Boolean get() = _canCache && prevOperation?.canCache ?: true

  /**
   * Largest estimatedMemoryConsumptionFactor of this operation and all its predecessors, for
   * example 1.0, 2.5 and 1.5 give 2.5. It never drops below zero.
   */
  protected val necessaryMemory: Float
    get() {
      var maxUsage = 0f

      var operation: RoxOperation? = this
      do {
        maxUsage = Math.max(maxUsage, operation!!.estimatedMemoryConsumptionFactor)
        operation = operation.prevOperation
      } while (operation != null)

      return maxUsage
    }


  /**
   * This flag defines if the result of this operation can be cached after it was rendered.
   */
  private var _canCache: Boolean = true

  /**
   * This methods returns the processed result from each operator.
   * The return value will be cached and reused by future call with the same parameters.
   */
  protected open fun render(requested: OperatorInfo): OperatorSource {
    // Run the setup blocks once before the first render
    if (needSetup) {
      needSetup = false
      setupBlocks.forEach(SetupDelegate<*>::initialize)
      setup()
    }

    // A new result is obtained on every call; the caller owns it and recycles it.
    val source = RequestResult.acquireOrCreate()

    if (isDirtyFor(requested)) {
      isDirty = false // reset dirty flag
      doOperation(requested, source)
      // fill the cache for the preview requests, the only ones that read it
      if (canCache && requested.isPreviewMode) {
        cache.copyFrom(source)
        cachedRequest.copyFrom(requested)
      }
    } else {
      // On a cache hit, the cached result is copied into the fresh source instead of being handed
      // out, so the caller's recycle leaves the cache intact.
      source.copyFrom(cache)
    }

    return source
  }

  /**
   * A cache hit needs a cacheable, clean operation, a preview request equal to the cached one, a
   * non-empty cache, and no dirty predecessor. Checking the predecessor walks the whole chain.
   */
  protected open fun isDirtyFor(requested: OperatorInfo): Boolean =
      !(canCache && !isDirty && requested.isPreviewMode && !cache.isEmpty && cachedRequest == requested &&
          prevOperation?.isDirtyFor(requested) != true)


  protected abstract fun setup()

  private val setupBlocks = arrayListOf<SetupDelegate<*>>()
  private var needSetup = true

  fun render(preview: Boolean) {
    // Rendering always starts from the tail of the chosen chain. The tail pulls its sources
    // backwards through requestSourceAnswer.
    if ((if (preview) nextOperation else nextExportOperation) != null) {
      val lastOperation = if (preview) last() else lastAtExport()
      lastOperation.render(preview)
    } else {
      Request.acquireOrCreate().let {
        // Preview renders are marked as preview mode; export renders are not.
        it.setPreviewMode(preview)
        render(it).recycle()
        it.recycle()
      }
    }
  }

  override fun onRelease() {
    // After the GL context is released, the next render reruns the setup blocks and setup(), and
    // it does not reuse the cache.
    needSetup = true
    isDirty = true
  }

  private var prevOperation: RoxOperation? = null
  private var prevExportOperation: RoxOperation? = null

  protected fun setCanCache(canCache: Boolean) {
    _canCache = canCache
  }

  /// API for subclasses

  protected inner class SetupDelegate<T : Any>(private val initializer: () -> T) {
    /**
     * Holds the Uninitialized marker until the first render runs initialize(), so it is not a T
     * before then.
     */
    private var value: Any? = Uninitialized

    /**
     * Subclass properties are initialized after this class, so setupBlocks already exists when a
     * delegate registers here.
     */
    init {
      setupBlocks.add(this)
    }

    @Suppress("UNCHECKED_CAST")
    val it: T get() = value as T

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = it

    fun initialize() {
      value = initializer()
    }

    override fun toString() = it.toString()
  }

  fun setCallback(callback: OperationCallback) {
    this.callback = callback
  }

  /**
   * A wrapper for [requestSourceAsTexture] with the given [OperatorInfo].
   *
   * This will create a request and recycle it.
   */
  fun sourceTextureAsRequested(dependOn: OperatorInfo): GlTexture {
    val r = Request.obtain(dependOn)
    val out = requestSourceAsTexture(r)
    r.recycle()

    return out
  }

  /**
   * Creates a request depending on [dependOn], lets [block] configure it
   * and returns the answer of [requestSourceAnswer] as a Texture.
   */
  fun requestSourceAsTexture(dependOn: OperatorInfo, block: OperatorBuilder.() -> Unit): GlTexture {
    val r = Request.obtain(dependOn)
    r.block()
    val out = requestSourceAsTexture(r)
    r.recycle()

    return out
  }

  /**
   * This will returns the answer of [requestSourceAnswer] as a Texture, or null if the texture is not valid.
   */
  open fun requestSourceAsTextureIfDone(request: OperatorBuilder): GlTexture? {
    val requestSourceAnswer = requestSourceAnswer(request)
    val source = if (requestSourceAnswer.isTextureValid) requestSourceAnswer.source else null
    requestSourceAnswer.recycle()

    return source
  }

  /**
   * This will returns the answer of [requestSourceAnswer] as a Texture.
   */
  open fun requestSourceAsTexture(request: OperatorBuilder): GlTexture {
    val requestSourceAnswer = requestSourceAnswer(request)
    // The source is read before the answer is recycled.
    val source = requestSourceAnswer.source
    requestSourceAnswer.recycle()

    return source
  }

  /**
   * This will returns the answer of [requestSourceAnswer] as a Bitmap.
   */
  open fun requestSourceAsBitmap(request: OperatorBuilder): Bitmap {
    val requestSourceAnswer = requestSourceAnswer(request)
    // A copy, because recycling the answer recycles its bitmap.
    val source = requestSourceAnswer.bitmap.let { it.copy(it.config, false) }
    requestSourceAnswer.recycle()

    return source
  }

  /**
   * Requests the source and returns a valid answer
   *
   * This will resolve with the previous operation
   */
  protected open fun requestSourceAnswer(request: OperatorBuilder): OperatorOutput {
    val requested: OperatorInfo = request.build()

    // A preview request follows the preview chain; any other request follows the export chain.
    val prevOp = if (requested.isPreviewMode) prevOperation else prevExportOperation
    val rendered = prevOp?.render(requested)?.output

    // If there is no output, this logs, then renders from prevOperation. That throws a
    // NullPointerException when there is no preview predecessor.
    return rendered ?: also {
      Log.e("Error", "Missing previous operation for \"${javaClass.simpleName}\", please specify a start operation e.g. a loader or a content generator")
    }.prevOperation!!.render(requested).output
  }

  override fun toString() = "RoxOperation{id=${javaClass.name}}"

  interface OperationCallback {
    fun onDirty(operation: RoxOperation)
  }

  object Uninitialized
}
