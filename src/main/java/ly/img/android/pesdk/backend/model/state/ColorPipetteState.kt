package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * The colour pipette: whether it is shown, its position on the stage and the colour of the pixels
 * the renderer read around it.
 *
 * State Events:
 * * "ColorPipetteState.COLOR" a colour was read while the pipette is locked.
 * * "ColorPipetteState.UNLOCKED_COLOR" a colour was read after the user moved the pipette.
 */
open class ColorPipetteState : ImglyState() {

  @Volatile
  var isPipetteActive = false

  /**
   * True once the user moved the pipette, so the colours it reads are picked.
   */
  @Volatile
  var wasUnlocked = false

  @Volatile
  var positionX = 0f

  @Volatile
  var positionY = 0f

  /**
   * The colour of the pixel at the pipette position.
   */
  @Volatile
  var pixelColor = Color.TRANSPARENT
    private set

  /**
   * Takes the pixels read around the pipette position, rows top first, the position in the middle.
   */
  fun setPixels(pixels: IntArray, width: Int, height: Int) {
    pixelColor = pixels[(height / 2) * width + width / 2]
  }

  fun dispatchColor() = dispatchEvent("ColorPipetteState.COLOR")

  fun dispatchUnlockedColor() = dispatchEvent("ColorPipetteState.UNLOCKED_COLOR")
}
