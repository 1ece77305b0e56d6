package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.Log

import androidx.annotation.Keep

import java.lang.ref.WeakReference

import kotlin.math.ceil
import kotlin.math.roundToInt

import ly.img.android.AppContextProvider
import ly.img.android.result.ImageSize
import ly.img.android.result.pool.MultiRect
import ly.img.android.core.math.clampMin
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.model.constant.DrawableStateSet
import ly.img.android.pesdk.utils.BitmapUtils
import ly.img.android.pesdk.utils.DebugLog
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Decoder class to decode/create images using the android-Canvas.
 *
 * @see Decoder
 */
@Keep
open class CanvasDecoder(
  context: Context,
  /**
   * The [CanvasDecoderDrawable] Class which will draw the pictures.
   */
  private var drawClass: Class<out CanvasDecoderDrawable>
) : Decoder() {
  /**
   * Weak reference to the [Context] used to create the [CanvasDecoderDrawable].
   */
  private val contextValue = WeakReference(context)

  /**
   * Pre-made [CanvasDecoderDrawable] to show an error message in case,
   * that the [CanvasDecoderDrawable] class could not be created.
   */
  private val brokenDrawable = object : CanvasDecoderDrawable() {
    // The error drawing has a fixed 1024 x 1024 size, so all coordinates below are absolute.
    override fun calculateSize() = ImageSize(1024, 1024)

    override fun draw(canvas: Canvas) {
      canvas.apply {
        val paint = TextPaint().apply {
          color = Color.BLACK
          textSize = 100f
          textAlign = Paint.Align.CENTER
        }
        // The same paint, still black, fills the whole area first; the text is then drawn white on
        // top.
        drawRect(0f, 0f, 1024f, 1024f, paint)
        paint.color = Color.WHITE
        val (top, bottom) = paint.fontMetrics.run { top to bottom }
        val lineHeight = bottom - top
        // Three baselines are spaced one line height apart, starting 1.5 lines above the centre,
        // at 512 - 1.5L, 512 - 0.5L and 512 + 0.5L.
        var y = 512f - 1.5f * lineHeight
        drawText("Can't create Class", 512f, y, paint)
        y += lineHeight
        drawText("this could be a", 512f, y, paint)
        y += lineHeight
        drawText("Proguard/R8 Issue", 512f, y, paint)
      }
    }

  }

  /**
   * Singleton reference to provide an instance of a pre-configured [CanvasDecoderDrawable].
   */
  private val drawInstance = SingletonReference {
    // The constructor taking a Context is tried first. If the weak reference has already been
    // cleared, null is passed as the context.
    try {
      drawClass.getConstructor(Context::class.java).newInstance(contextValue.get())
    } catch (e: NoSuchMethodException) {
      // Used only when no Context constructor exists. Every other failure ends in brokenDrawable,
      // so a drawable is still returned.
      try {
        drawClass.newInstance()
      } catch (innerExcpetion: Exception) {
        Log.e(
          "FATAL EXCEPTION", "\n" + """
                    Can't create new ${drawClass.name}(context),
                    because you need a constructor with the context parameter only OR without any parameter.
                    If you have this constructor this could be a proguard issue.
                 """.trimIndent(), innerExcpetion
        )
        brokenDrawable
      }


    } catch (e: Exception) {
      Log.e("FATAL EXCEPTION", "Can't create CanvasDecoder.Drawable instance, because", e)
      brokenDrawable
    }
  }

  /**
   * Draws the current [CanvasDecoderDrawable] (see [drawInstance]) on a bitmap with
   * the given size or a sliced spot.
   *
   * @param imageSlice the region in the image to  draw
   *
   * @param preScale this factor will be used to scale the canvas down, before the drawing take place.
   *
   */
  private fun drawAsBitmap(imageSlice: MultiRect?, preScale: Float): Bitmap {
    val bitmap: Bitmap
    val canvas: Canvas
    // The bitmap size is the slice or full size divided by preScale. For example, 1000 / 2.5 gives
    // 400. The result is clamped to at least 1, because createBitmap rejects zero sizes.
    if (imageSlice != null) {
      bitmap = Bitmap.createBitmap(
        (imageSlice.width() / preScale).roundToInt() clampMin 1,
        (imageSlice.height() / preScale).roundToInt() clampMin 1,
        Bitmap.Config.ARGB_8888
      )
      canvas = Canvas(bitmap)
      // The offset is applied before the scale, so it is divided by preScale to land in bitmap
      // pixels.
      canvas.translate(-imageSlice.left / preScale, -imageSlice.top / preScale)
    } else {
      bitmap = Bitmap.createBitmap(
        (size.width / preScale).roundToInt() clampMin 1,
        (size.height / preScale).roundToInt() clampMin 1,
        Bitmap.Config.ARGB_8888
      )
      canvas = Canvas(bitmap)
    }

    // The restore runs in finally, so the scale is undone even if the drawable throws.
    canvas.save()
    val preScaleFactor = 1f / preScale
    try {
      canvas.scale(preScaleFactor, preScaleFactor)
      drawInstance.value?.draw(canvas)
    } finally {
      canvas.restore()
    }
    // Detaches the bitmap so the canvas no longer draws into it.
    canvas.setBitmap(null)
    return bitmap
  }

  /**
   * Calculates ImageSlice for the canvas draw.
   */
  protected fun calculateImageSlice(bounds: RectF, region: RectF): MultiRect {
    val boundsPreScaleFactor = calculateExactSample(
      bounds.width(),
      bounds.height(), true
    )

    val imageSlice = MultiRect.obtain(region)

    // Makes the region relative to the bounds origin. For example, bounds left 100 and region left
    // 150 give a slice left of 50.
    imageSlice.offset(-bounds.left, -bounds.top)
    imageSlice.sampleSize = boundsPreScaleFactor

    return imageSlice
  }

  override fun decodeSize(): ImageSize {
    // On the main thread, the size is computed on a new thread and read back through the job. Any
    // exception yields ImageSize.EMPTY.
    return if (ThreadUtils.isMainThread()) {
      Log.e("CanvasDrawable", "DecodeSize in mainThread not allowed\n" + DebugLog.getLogInfo())
      try {
        ThreadUtils.MainThreadJob<ImageSize>().also { job ->
          job.start()
          Thread(Runnable {
            job.result = drawInstance.value?.size ?: ImageSize.EMPTY
          }).start()
        }.result as ImageSize
      } catch (e: Exception) {
        e.printStackTrace()
        ImageSize.EMPTY
      }
    } else drawInstance.value?.size ?: ImageSize.EMPTY
  }


  /**
   * Calculates a [Bitmap] instance for current [CanvasDecoder], containing the drawing with the given canvas draw implementation.
   *
   * @param boundsWidth the exact width of the needed bitmap.
   * @param boundsHeight the exact height of the needed bitmap.
   * @param fitIntoBounds is ignored while creating bitmap of type vector.
   * @param state is ignored while creating bitmap of type vector.
   *
   * @see Decoder.getBitmap
   *
   */
  override fun getBitmap(boundsWidth: Int, boundsHeight: Int, fitIntoBounds: Boolean, state: DrawableStateSet?): Bitmap? {
    return drawAsBitmap(
      null,
      calculateExactSample(boundsWidth, boundsHeight, true)
    )
  }

  override fun getBitmap(bounds: RectF, region: RectF): Bitmap? {
    val imageSlice = calculateImageSlice(bounds, region)

    // The pooled slice is returned to the pool once drawing is done; drawAsBitmap does not keep
    // it.
    val bitmap = drawAsBitmap(
      imageSlice,
      calculateExactSample(bounds.width(), bounds.height(), true)
    )
    imageSlice.recycle()

    return bitmap
  }

  override fun getBitmap(slice: MultiRect, sampleSize: Int): Bitmap? {
    // The sample size is used directly as the downscale factor.
    return drawAsBitmap(slice, sampleSize.toFloat())
  }

  override fun getDrawable(): Drawable {
    Log.w("IMGLY", "getDrawable is not implemented for CanvasDecoder.")
    // Returns an empty bitmap drawable instead of failing.
    return BitmapDrawable(AppContextProvider.getAppResource(), BitmapUtils.getEmptyBitmap())
  }

  /**
   * Drops the current drawable instance and the cached size, so both are created again.
   */
  open fun invalidate() {
    // The next access creates a new instance, whose lazy size is calculated again.
    drawInstance.clear()
    invalidateSize()
  }

  override fun isVector(): Boolean {
    return true
  }

  companion object {
    /**
     * Maximum bitmap cache size in pixels, scaled by the display density.
     */
    private val maxCacheSize: Int
    private val density: Float

    init {
      density = AppContextProvider.getAppResource().displayMetrics.density
      // Scales by density squared. For example, density 2 gives 16384 * 4 = 65536.
      maxCacheSize = ceil((16384 * density).toDouble() * density).toInt()
    }
  }
}
