package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.R
import ly.img.android.model.core.data.state.StateSnapshot
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.operator.roxoperator.RoxOperation
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.backend.views.CanvasDrawable
import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.MultiRectMatrix

/**
 * The state of the editor stage: the stage rect in the view, the transformation (pan and zoom) that
 * maps image coordinates onto it, the touch flags, the stage view and the drawables of the UI.
 *
 * State Events:
 * * "EditorShowState.IMAGE_RECT" the stage rect changed.
 * * "EditorShowState.TRANSFORMATION" the transformation changed.
 * * "EditorShowState.UI_OVERLAY_INVALID" the UI drawables must draw again.
 * * "EditorShowState.RESUME" a stage view shows the editor, "EditorShowState.PAUSE" none does.
 */
open class EditorShowState : ImglyState() {

  /**
   * The view that renders the stage.
   */
  interface StageView {
    fun requestRender()
    fun requestExport()
  }

  private val stageRect = MultiRect.permanent()
  private val transformation = MultiRectMatrix.permanent()
  private var fitMode = true
  private var stageViewValue: StageView? = null
  private val canvasDrawables = CopyOnWriteArrayList<CanvasDrawable>()

  private val loadState: LoadState by lazy { getStateModel(LoadState::class.java) }
  private val transformSettings: TransformSettings by lazy { getStateModel(TransformSettings::class.java) }

  /**
   * The view that renders the stage, or null without one (e.g. a headless export).
   */
  val stageView: StageView?
    get() = stageViewValue

  /**
   * True while a stage view shows the editor.
   */
  val isUiVisible: Boolean
    get() = stageViewValue != null

  val stageWidth: Int
    get() = Math.round(stageRect.width())

  val stageHeight: Int
    get() = Math.round(stageRect.height())

  /**
   * Sets the stage view; with a view the source starts loading.
   */
  fun setStageView(view: StageView?) {
    stageViewValue = view
    if (view != null) {
      loadState.startLoadingIfShown(this)
    }
    dispatchEvent(if (view != null) "EditorShowState.RESUME" else "EditorShowState.PAUSE")
  }

  /**
   * Sets the rect of the stage in view coordinates.
   */
  fun setStageRect(x: Int, y: Int, width: Int, height: Int) {
    synchronized(this) {
      stageRect.set(x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat())
    }
    dispatchEvent("EditorShowState.IMAGE_RECT")
    if (fitMode) fitTransformation()
  }

  /**
   * Fills [out] with the stage rect in view coordinates.
   */
  @Synchronized
  fun fillTransformedRect(out: MultiRect): MultiRect {
    out.set(stageRect)
    return out
  }

  /**
   * Fills [out] with the region of the image the stage shows, the crop rect in image coordinates.
   */
  fun getStageRect(out: MultiRect): MultiRect {
    val crop = transformSettings.cropRect
    out.set(crop)
    crop.recycle()
    return out
  }

  /**
   * Fills [out] with the stage region mapped by [transformation].
   */
  fun fillStageRect(transformation: MultiRectMatrix, out: MultiRect): MultiRect {
    getStageRect(out)
    transformation.mapRect(out)
    return out
  }

  /**
   * Fills [out] with the whole image mapped by [transformation].
   */
  fun getImageRect(transformation: MultiRectMatrix, out: MultiRect): MultiRect {
    val imageRect = transformSettings.obtainImageRect(transformation)
    out.set(imageRect)
    imageRect.recycle()
    return out
  }

  /**
   * @return a new rect, the part of the stage the image covers, in view coordinates
   */
  fun obtainVisibleImageRect(): MultiRect {
    val rect = MultiRect.obtain()
    val matrix = obtainTransformation()
    fillStageRect(matrix, rect)
    matrix.recycle()
    synchronized(this) {
      if (!rect.intersect(stageRect)) rect.setEmpty()
    }
    return rect
  }

  /**
   * @return a new matrix that maps image coordinates onto the stage; the caller recycles it
   */
  @Synchronized
  fun obtainTransformation(): MultiRectMatrix {
    val matrix = MultiRectMatrix.obtain()
    matrix.set(transformation)
    return matrix
  }

  /**
   * Scales the image by [scale] around the image point [center] and puts that point at the stage
   * point [offset].
   */
  fun setTransform(scale: Float, center: FloatArray, offset: FloatArray) {
    synchronized(this) {
      transformation.setTranslate(-center[0], -center[1])
      transformation.postScale(scale, scale)
      transformation.postTranslate(offset[0], offset[1])
      fitMode = false
    }
    dispatchEvent("EditorShowState.TRANSFORMATION")
  }

  /**
   * @return the zoom relative to the fitted image, 1 when it fits
   */
  @Synchronized
  fun getZoom(): Float {
    val values = FloatArray(9)
    transformation.getValues(values)
    val fitScale = getFitScale()
    return if (fitScale > 0f) values[0] / fitScale else 1f
  }

  /**
   * In fit mode the crop rect fills the stage at the largest size that shows it whole.
   */
  fun setFitMode(fit: Boolean) {
    fitMode = fit
    if (fit) fitTransformation()
  }

  private fun getFitScale(): Float {
    val crop = transformSettings.cropRect
    val scale = Math.min(stageRect.width() / crop.width(), stageRect.height() / crop.height())
    crop.recycle()
    return if (scale.isNaN() || scale.isInfinite()) 0f else scale
  }

  private fun fitTransformation() {
    val crop = transformSettings.cropRect
    val scale = getFitScale()
    if (scale > 0f) {
      synchronized(this) {
        transformation.setTranslate(-crop.centerX(), -crop.centerY())
        transformation.postScale(scale, scale)
        transformation.postTranslate(stageRect.centerX(), stageRect.centerY())
      }
      dispatchEvent("EditorShowState.TRANSFORMATION")
    }
    crop.recycle()
  }

  /**
   * @return true if all bits of [flag] are set in [interactionFlags]
   */
  fun isEnabled(flag: Int) = (interactionFlags and flag) == flag

  /**
   * @return the operations of the preview chain, source first
   */
  fun getOperatorClasses(): Array<Class<out RoxOperation>> =
      ResourceUtils.recursiveClassArray(R.array.imgly_operator_preview_stack, RoxOperation::class.java)

  /**
   * @return the loaded source state, null until a source is loaded
   */
  fun getRenderState(): LoadState? = loadState.takeIf { it.hasSource }

  /**
   * @return a new snapshot of the stage rect and the transformation
   */
  @Synchronized
  fun obtainSnapshot(): StateSnapshot = StateSnapshot.obtain().also {
    it.stageRect.set(stageRect)
    it.transformation.set(transformation)
  }

  /**
   * Asks the stage view for a new frame.
   */
  fun requestRender() {
    stageViewValue?.requestRender()
  }

  fun onFrameRendered() = dispatchEvent("EditorShowState.PREVIEW_RENDERED")

  fun onTouchStart() = dispatchEvent("EditorShowState.TOUCH_START")

  fun onTouchEnd() = dispatchEvent("EditorShowState.TOUCH_END")

  fun onLayerTouchEnd() = dispatchEvent("EditorShowState.LAYER_TOUCH_END")

  fun onScaleStart() = dispatchEvent("EditorShowState.SCALE_START")

  /**
   * Asks the UI drawables to draw again.
   */
  fun invalidateUi() = dispatchEvent("EditorShowState.UI_OVERLAY_INVALID")

  fun addDrawable(drawable: CanvasDrawable) {
    canvasDrawables.addIfAbsent(drawable)
    invalidateUi()
  }

  fun removeDrawable(drawable: CanvasDrawable) {
    if (canvasDrawables.remove(drawable)) invalidateUi()
  }

  fun getCanvasDrawables(): List<CanvasDrawable> = canvasDrawables

  companion object {
    /**
     * Touch interaction: 1 single touch pans the stage, 2 double touch pans and zooms it, 4 the pan
     * gesture selects the layer it hits, 8 scale gesture. By default one finger is the layers'.
     */
    @JvmStatic
    var interactionFlags = 2 or 4 or 8
  }
}
