/*
 * Changes only the encoding step of BitmapRoxSaver; tiling, progress and the output stream all
 * come from the base class.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import java.io.OutputStream
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.operator.roxoperator.RoxSaveOperation

/**
 * A [BitmapRoxSaver] that writes a JPEG at the quality of the [PhotoEditorSaveSettings].
 */
class RoxSaverJPEG(saveOperation: RoxSaveOperation) : BitmapRoxSaver(saveOperation) {

  override fun writeBitmap(bitmap: Bitmap, out: OutputStream) {
    // Falls back to quality 80 when the save settings are not PhotoEditorSaveSettings.
    val quality = (stateHandler[SaveSettings::class.java] as? PhotoEditorSaveSettings)?.jpegQuality ?: 80
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
  }
}
