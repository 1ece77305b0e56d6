/*
 * Wraps one ARGB int that parcels as a single int and compares by value, so two assets with the
 * same color are equal and hash alike.
 */
package ly.img.android.model.config.asset.base

import android.os.Parcel
import android.os.Parcelable

/**
 * A color offered in a color list.
 *
 * @param color ARGB color.
 */
class ColorAsset(val color: Int) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(color)
    }

    override fun describeContents() = 0

    override fun equals(other: Any?) = other is ColorAsset && other.color == color

    /**
     * Uses the color as the hash, matching equals, which compares only color.
     */
    override fun hashCode() = color

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ColorAsset> {
            override fun createFromParcel(source: Parcel) = ColorAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<ColorAsset>(size)
        }
    }
}
