/*
 * Holds the start, middle and end images of one frame side, plus how the middle image fills the
 * side, and carries them through a Parcel. The tile mode sits as an ordinal between the middle and
 * end images. writeToParcel and the private parcel constructor used by CREATOR must keep that same
 * order.
 */
package ly.img.android.pesdk.backend.frame

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * The images of one frame side: start cap, middle part and end cap.
 *
 * @param midMode how the middle image fills the side.
 */
class FrameImageGroup(
    val startImageSource: ImageSource?,
    val midImageSource: ImageSource?,
    val midMode: FrameTileMode,
    val endImageSource: ImageSource?
) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(ImageSource::class.java.classLoader),
        parcel.readParcelable(ImageSource::class.java.classLoader),
        FrameTileMode.values()[parcel.readInt()],
        parcel.readParcelable(ImageSource::class.java.classLoader)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A null image is written as a null marker and read back as null, so any of the three
        // sources may be absent.
        dest.writeParcelable(startImageSource, flags)
        dest.writeParcelable(midImageSource, flags)
        dest.writeInt(midMode.ordinal)
        dest.writeParcelable(endImageSource, flags)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FrameImageGroup> {
            override fun createFromParcel(source: Parcel) = FrameImageGroup(source)
            override fun newArray(size: Int) = arrayOfNulls<FrameImageGroup>(size)
        }
    }
}
