package ly.img.android

import android.content.Context
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler

/**
 * The editor product: the photo editor (PESDK) or the video editor (VESDK).
 */
enum class EditorProduct {
  UNKNOWN,
  PESDK,
  VESDK;

  companion object {
    /**
     * The product of the editor the context belongs to, or [UNKNOWN] outside an editor.
     */
    @JvmStatic
    fun fromContext(context: Context): EditorProduct = try {
      EditorStateHandler.obtain(context).product
    } catch (e: EditorStateHandler.StateHandlerException) {
      UNKNOWN
    }
  }

  /**
   * The unlicensed watermark is drawn over the preview. There is no licence, so it stays on.
   */
  val hasOverlay: Boolean
    get() = true

  /**
   * A feature is supported when this build has its tool: the filter in both editors, trimming in
   * the video editor.
   */
  fun supports(feature: Feature): Boolean = when (this) {
    UNKNOWN -> false
    PESDK -> feature == Feature.FILTER
    VESDK -> feature == Feature.FILTER || feature == Feature.TRIM
  }

  /**
   * Called when an export of this product is written.
   */
  fun onExportFinished() {
    android.util.Log.i("EditorProduct", "$this export finished")
  }
}
