package ly.img.android.common.parcel

import android.os.Parcelable

/**
 * A [Parcelable] without special contents.
 */
interface ParcelableValue : Parcelable {
  override fun describeContents(): Int = 0
}
