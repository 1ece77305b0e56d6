package ly.img.android.pesdk.backend.views

import android.content.Context
import android.util.AttributeSet

/**
 * The stage of the editor layout; the activity pauses, resumes and releases its preview.
 */
open class EditorPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : GlStageView(context, attrs, defStyleAttr) {

  fun resumePreview() = onStartRendering()

  fun pausePreview() = onStopRendering()

  /**
   * Ends the render thread and releases its GL resources.
   */
  fun releasePreview() = releaseRenderThread()
}
