/*
 * Draws the editor stage to the screen. It maps the visible stage back into source coordinates and
 * requests a preview texture of that region from upstream. It draws that texture through the world
 * transformation and, for products with an overlay, draws a badge cut from half of the overlay
 * image. Before drawing, it reads a square block of pixels under the color pipette into its state.
 * Temporary rects and matrices are adopted by one pooled holder and released together at the end
 * of doOperation, which returns null because it draws directly rather than producing a texture.
 */
package ly.img.android.pesdk.backend.operator.roxoperator

import android.opengl.GLES20
import kotlin.math.roundToInt
import ly.img.android.EditorProduct
import ly.img.android.AppContextProvider
import ly.img.android.R
import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.ReusableBitmapHolder
import ly.img.android.gl.PixelBuffer
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.gl.programs.GlShapeDrawProgram
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.playback.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.operator.roxoperator.RoxOperation.SetupDelegate
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo
import ly.img.android.pesdk.backend.operator.rox.api.Request

class RoxScreenOperation : RoxGlOperation() {

  init {
    // Marks the output as non-cacheable, since it depends on view state read on every call.
    setCanCache(false)
  }

  private val showState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
  private val colorPipetteState by lazy { stateHandler.getStateModel(ColorPipetteState::class.java) }

  private val screenShape by SetupDelegate { GlRect() }
  private val offscreenTexture by SetupDelegate { GlFrameBufferTexture() }
  private val shapeDrawProgram by SetupDelegate { GlShapeDrawProgram() }

  /**
   * The product overlay, PESDK on the left half, VESDK on the right half.
   */
  private val overlayTexture by SetupDelegate {
    GlImageTexture().also { it.setBitmap(ImageSource.create(R.drawable.imgly_product_overlay).bitmap!!) }
  }
  /**
   * Texture coordinates pick one half of the overlay: for a 400x100 image the rect is 0..200 x
   * 0..100, and for VESDK it moves to 200..400.
   */
  private val lazyScreenShape: GlRect by lazy {
    GlRect().also { shape ->
      val rect = MultiRect.obtain(
          0f,
          0f,
          overlayTexture.width / 2f,
          overlayTexture.height.toFloat()
      )
      if (showState.product == EditorProduct.VESDK) {
        rect.offsetTo(rect.width, 0f)
      }
      rect.sort()
      shape.setTextureShape(rect, textureWidth = overlayTexture.width, textureHeight = overlayTexture.height)
      rect.recycle()
    }
  }


  override fun flagAsDirty() {
    super.flagAsDirty()
  }

  /**
   * Never assigned in this class, so the reported factor stays 0.
   */
  private var memoryConsumptionFactor = 0f
  override val estimatedMemoryConsumptionFactor: Float
    get() = memoryConsumptionFactor

  override fun glSetup() = true

  override fun doOperation(requested: OperatorInfo): GlFrameBufferTexture? {
    val reusableBitmapHolder = ReusableBitmapHolder.POOL.acquireOrCreate()
    val worldState = showState.obtainTransformation()

    // Hand the transformation over to the pool, so it is recycled together with it
    reusableBitmapHolder.adopt(worldState)

    val width = showState.stageWidth
    val height = showState.stageHeight

    // Mapping the stage rect through the inverse world transform gives the source region that is
    // visible on screen; roundOut then grows it to whole pixels so partly visible edge pixels are
    // kept.
    val sourceRect = MultiRect.obtainIn(reusableBitmapHolder, 0, 0, width, height)
    worldState.obtainInverted(reusableBitmapHolder).let { matrix ->
      sourceRect.transform(matrix)
    }
    sourceRect.apply { roundOut() }

    val request = Request.obtain(requested).also {
      it.setPreviewMode(true)
      it.setInput(sourceRect)
      // Zoomed out at world scale 0.25, the request scale is 4; zoomed in at scale 2, the result
      // 0.5 is clamped to 1.
      it.setScale((1f / worldState.scale).coerceAtLeast(1f))
    }
    val inputTexture = requestSourceAsTexture(request)
    request.recycle()

    updateColorPipetteBuffer(inputTexture)

    screenShape.setShape(sourceRect, worldState)
    screenShape.let { shape ->
      val program = shapeDrawProgram
      shape.enable(program)
      program.setTexture(inputTexture)
      shape.draw()
      shape.disable()
    }

    if (showState.product.hasOverlay) {
      // The badge is a sixth of the full overlay width, which is a third of one product half, and
      // a third of its height. For a 600x300 image at density 2 it is 200x200, placed at (24, 24).
      val overlayRect = MultiRect.obtain(
          0f, 0f, overlayTexture.width / 6f * uiDensity, overlayTexture.height / 3f * uiDensity)
          .apply { offset(uiDensity * 12f, 12f * uiDensity) }
      reusableBitmapHolder.adopt(overlayRect)

      lazyScreenShape.setStageShape(overlayRect, stageWidth = showState.stageWidth, stageHeight = showState.stageHeight)
      lazyScreenShape.let { shape ->
        val program = shapeDrawProgram
        shape.enable(program)
        program.setTexture(overlayTexture)
        shape.draw()
        shape.disable()
      }
    }

    // Releases the transformation, the inverted matrix and both rects adopted above.
    reusableBitmapHolder.recycle()
    return null
  }

  private val pixelBuffer = IntArray(kernelSize * kernelSize)

  private val pixelReader = PixelBuffer(kernelSize, kernelSize)

  private fun updateColorPipetteBuffer(texture: GlTexture) {
    if (colorPipetteState.isPipetteActive) {
      // Read before setPixels so that the choice of dispatch reflects the state at the start of
      // sampling.
      val hasBeenUnlocked = colorPipetteState.wasUnlocked
      // Pixel readback needs a framebuffer texture, so any other texture is first copied into the
      // offscreen one.
      val readbackTexture = if (texture is GlFrameBufferTexture) texture
      else {
        offscreenTexture.also {
          it.setFilter(GLES20.GL_LINEAR)
          it.copyFrom(texture)
        }
      }
      val x = colorPipetteState.positionX.roundToInt()

      // Flip the y-axis and center the kernel on the pipette position
      val y = (readbackTexture.height - 1f - colorPipetteState.positionY).roundToInt() - radius
      readbackTexture.readPixels(pixelReader, x - radius, y, kernelSize, kernelSize)
      pixelReader.convertPixels(pixelBuffer)
      colorPipetteState.setPixels(pixelBuffer, kernelSize, kernelSize)

      if (hasBeenUnlocked) {
        colorPipetteState.dispatchUnlockedColor()
      } else {
        colorPipetteState.dispatchColor()
      }
    }
  }

  companion object {
    /**
     * Seven density-independent units; at density 2 the radius is 14 and the kernel is 29x29.
     */
    private val radius = (AppContextProvider.getAppResource().displayMetrics.density * 7f).roundToInt()
    private val kernelSize = radius * 2 + 1
  }
}
