package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Canvas

import ly.img.android.result.ImageSize
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerOwner

/**
 * Drawing used by [CanvasDecoder].
 *
 * Implementations need a public constructor with a [Context] parameter only
 * or a constructor with no parameters.
 */
abstract class CanvasDecoderDrawable (val context: Context? = null) : StateHandlerOwner {
  /**
   * This is set only when a context with a state handler is given. Reading it otherwise throws
   * UninitializedPropertyAccessException.
   */
  override lateinit var stateHandler: EditorStateHandler

  init {
    if (context != null) {
      try {
        stateHandler = EditorStateHandler.findInViewContext(context)
      } catch (e: Exception) {
        // Without a state handler in the view context, stateHandler stays unset.
      }
    }
  }


  /**
   * State [AssetConfig] instance.
   */
  protected val assets: AssetConfig by lazy { stateHandler.get(AssetConfig::class.java) }

  /**
   * Meta method which should return the size of the drawing.
   *
   * @see ImageSize
   */
  abstract fun calculateSize(): ImageSize

  /**
   * calculateSize runs once, on first access. A new size needs a new instance, for example through
   * CanvasDecoder.invalidate.
   */
  val size: ImageSize by lazy { calculateSize() }

  /**
   * The meta method of the [CanvasDecoderDrawable] to create an Drawing to the given [Canvas].
   *
   * @see Canvas
   */
  abstract fun draw(canvas: Canvas)

}
