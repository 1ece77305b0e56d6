package ly.img.android.pesdk.backend.operator.rox.api

import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.MultiRectMatrix
import ly.img.android.result.pool.Nestable

/**
 * Result description of an operator: preview mode, pixel size, down-scaling ratio, region rect and transformation.
 */
interface OperatorInfo : Nestable {
  val isPreviewMode: Boolean

  val width: Int

  val height: Int

  val ratio: Float

  val region: MultiRect

  val transformation: MultiRectMatrix

  val inTextureRegion: MultiRect
}
