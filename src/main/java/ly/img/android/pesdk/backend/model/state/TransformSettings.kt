package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.model.base.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.result.ImageSize
import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.MultiRectMatrix

/**
 * The geometry of the edited image: its crop rect in image coordinates.
 *
 * State Events:
 * * "TransformSettings.CROP_RECT_TRANSLATE" the crop rect moved.
 */
open class TransformSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * The crop rect in image coordinates, a new rect the caller recycles. It is the whole image.
   */
  val cropRect: MultiRect
    get() = obtainImageRect()

  /**
   * @return a new rect of the whole source image, mapped by [transformation] if one is given
   */
  @JvmOverloads
  fun obtainImageRect(transformation: MultiRectMatrix? = null): MultiRect {
    val size = getStateModel(LoadState::class.java).sourceSize
    val rect = MultiRect.obtain(0f, 0f, size.width.toFloat(), size.height.toFloat())
    transformation?.mapRect(rect)
    return rect
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<TransformSettings> {
      override fun createFromParcel(source: Parcel): TransformSettings = TransformSettings(source)

      override fun newArray(size: Int): Array<TransformSettings?> = arrayOfNulls(size)
    }
  }

  /**
   * True if free cropping is not offered and the crop rect has none of the crop aspects of the [AssetConfig].
   */
  fun isCropUnmatched(): Boolean {
    val aspects = getStateModel(AssetConfig::class.java).getAssetList(CropAspectAsset::class.java)
    if (aspects.isEmpty() || aspects.any { it.isFreeCrop }) return false
    val rect = cropRect
    val ratio = rect.width() / rect.height()
    rect.recycle()
    return aspects.none { Math.abs(it.width.toFloat() / it.height - ratio) < 0.01f }
  }

  /**
   * The size of the exported video; empty, the default, keeps the size of the stage.
   */
  var outputSize: ImageSize by ValueSetting(ImageSize.EMPTY, ImageSize::class.java, RevertStrategy.NONE, true, arrayOf())
}
