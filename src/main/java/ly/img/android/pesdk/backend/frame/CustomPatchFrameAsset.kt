/*
 * Holds a patch frame's layout mode and its four optional side groups and carries them through a
 * Parcel. writeToParcel writes the mode's ordinal, then top, left, right and bottom. The private
 * parcel constructor, reached through CREATOR, reads them back in that order, so both must change
 * together.
 */
package ly.img.android.pesdk.backend.frame

import android.os.Parcel
import android.os.Parcelable

/**
 * A frame built from four sides of images, each side optional.
 */
class CustomPatchFrameAsset(
    val layoutMode: FrameLayoutMode,
    val top: FrameImageGroup?,
    val left: FrameImageGroup?,
    val right: FrameImageGroup?,
    val bottom: FrameImageGroup?
) : Parcelable {

    /**
     * The mode travels as its ordinal, so reordering the constants of FrameLayoutMode misreads
     * parcels that were already written.
     */
    private constructor(parcel: Parcel) : this(
        FrameLayoutMode.values()[parcel.readInt()],
        parcel.readParcelable(FrameImageGroup::class.java.classLoader),
        parcel.readParcelable(FrameImageGroup::class.java.classLoader),
        parcel.readParcelable(FrameImageGroup::class.java.classLoader),
        parcel.readParcelable(FrameImageGroup::class.java.classLoader)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(layoutMode.ordinal)
        dest.writeParcelable(top, flags)
        dest.writeParcelable(left, flags)
        dest.writeParcelable(right, flags)
        dest.writeParcelable(bottom, flags)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CustomPatchFrameAsset> {
            override fun createFromParcel(source: Parcel) = CustomPatchFrameAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<CustomPatchFrameAsset>(size)
        }
    }
}
