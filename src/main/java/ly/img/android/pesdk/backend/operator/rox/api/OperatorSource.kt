/*
 * RoxGlOperation hands each non-null texture its doOperation renders to withSource; output
 * describes the operator's result.
 */
package ly.img.android.pesdk.backend.operator.rox.api

import ly.img.android.playback.GlTexture
import ly.img.android.result.pool.Nestable

interface OperatorSource : Nestable {
  /**
   * Set source input.
   */
  fun withSource(glTexture: GlTexture): OperatorSource

  val output: OperatorOutput
}
