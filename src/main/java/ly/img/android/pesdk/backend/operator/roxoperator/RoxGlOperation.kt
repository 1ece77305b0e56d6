package ly.img.android.pesdk.backend.operator.roxoperator

import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo
import ly.img.android.pesdk.backend.operator.rox.api.OperatorSource
import ly.img.android.pesdk.backend.operator.rox.api.RequestResult
import ly.img.android.playback.GlTexture

/**
 * A [RoxOperation] that renders with GL: [glSetup] runs once per GL context, retried on every
 * render until it succeeds, then [doOperation] renders the requested texture.
 */
abstract class RoxGlOperation : RoxOperation() {

  private var isGlSetupDone = false
  private var isIncomplete = false

  /**
   * Sets up the GL objects of this operation.
   * @return false if it is not ready yet; it is called again with the next render
   */
  protected abstract fun glSetup(): Boolean

  /**
   * Renders the requested region.
   * @return the result texture, or null if nothing is passed on
   */
  protected abstract fun doOperation(requested: OperatorInfo): GlTexture?

  /**
   * Marks the result of the running [doOperation] as not yet complete, e.g. while a source is still loading.
   */
  protected fun flagAsIncomplete() {
    isIncomplete = true
  }

  override fun setup() {}

  override fun doOperation(requested: OperatorInfo, source: OperatorSource) {
    if (!isGlSetupDone) {
      isGlSetupDone = glSetup()
    }
    isIncomplete = !isGlSetupDone
    if (isGlSetupDone) {
      doOperation(requested)?.let { source.withSource(it) }
    }
    if (isIncomplete) {
      (source as RequestResult).isTextureValid = false
      flagAsDirty()
    }
  }

  override fun onRelease() {
    super.onRelease()
    isGlSetupDone = false
  }
}
