package ly.img.android.model.base

/**
 * A crop ratio of width to height.
 */
class CropAspectAsset(id: String, val width: Int, val height: Int, val isFreeCrop: Boolean) : Asset(id) {
  companion object {
    @JvmField
    val FREE_CROP = CropAspectAsset("imgly_crop_free", 0, 0, true)
  }
}
