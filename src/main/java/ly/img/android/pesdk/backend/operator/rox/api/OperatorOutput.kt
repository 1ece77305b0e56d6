/*
 * Describes an operator's result: resultType tells whether a caller reads source as a GL texture,
 * bitmap, or nothing.
 */
package ly.img.android.pesdk.backend.operator.rox.api

import android.graphics.Bitmap

import ly.img.android.playback.GlTexture
import ly.img.android.result.pool.Nestable

interface OperatorOutput : Nestable {
  val isTextureValid: Boolean

  val isCacheable: Boolean

  val resultType: OutputKind

  val source: GlTexture

  val bitmap: Bitmap

  enum class OutputKind {
    None, Bitmap, GlTexture
  }
}
