package ly.img.android.pesdk.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes

object BitmapUtils {
  private val empty by lazy { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }

  /**
   * Reads only the bounds of a bitmap resource.
   *
   * @return width and height, as density scaled by BitmapFactory; 0 for a resource that is no bitmap.
   */
  @JvmStatic
  fun decodeSize(resources: Resources, @DrawableRes resourceId: Int): IntArray {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeResource(resources, resourceId, options)
    return intArrayOf(options.outWidth.coerceAtLeast(0), options.outHeight.coerceAtLeast(0))
  }

  /**
   * A shared transparent 1x1 bitmap.
   */
  @JvmStatic
  fun getEmptyBitmap(): Bitmap = empty
}
