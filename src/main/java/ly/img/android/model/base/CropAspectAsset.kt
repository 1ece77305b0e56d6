/*
 * Adds width, height and a free-crop flag to an Asset's id and parcels them after the id, in the
 * order the private constructor reads them back.
 */
package ly.img.android.model.base

import android.os.Parcel
import android.os.Parcelable

/**
 * A crop ratio of width to height.
 */
class CropAspectAsset(id: String, val width: Int, val height: Int, val isFreeCrop: Boolean) : Asset(id) {

  /**
   * The flag travels as an int, 1 for true; any non-zero value reads back as true.
   */
  private constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readInt(), parcel.readInt(), parcel.readInt() != 0)

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(width)
    dest.writeInt(height)
    dest.writeInt(if (isFreeCrop) 1 else 0)
  }

  companion object {
    @JvmField
    val FREE_CROP = CropAspectAsset("imgly_crop_free", 0, 0, true)

    @JvmField
    val CREATOR = object : Parcelable.Creator<CropAspectAsset> {
      override fun createFromParcel(parcel: Parcel) = CropAspectAsset(parcel)

      override fun newArray(size: Int): Array<CropAspectAsset?> = arrayOfNulls(size)
    }
  }
}
