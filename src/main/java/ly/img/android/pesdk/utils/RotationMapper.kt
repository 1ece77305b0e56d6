/*
 * Forwards a MultiRect, its size and rotation to RotationHelper.rotator.mapToRotatedSource.
 */
package ly.img.android.pesdk.utils

import ly.img.android.result.pool.MultiRect

internal fun MultiRect.mapToRotatedSource(width: Float, height: Float, rotation: Int) {
  RotationHelper.rotator.mapToRotatedSource(this, width, height, rotation)
}
