package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.model.base.Asset
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset

/**
 * A frame of the asset config.
 *
 * @param patch the frame's images.
 * @param relativeScale frame width relative to the image.
 * @param fixedRatio whether the frame keeps its own aspect ratio.
 */
class FrameAsset : Asset {
    val patch: CustomPatchFrameAsset
    val relativeScale: Float
    val fixedRatio: Boolean

    constructor(id: String, patch: CustomPatchFrameAsset, relativeScale: Float, fixedRatio: Boolean) : super(id) {
        this.patch = patch
        this.relativeScale = relativeScale
        this.fixedRatio = fixedRatio
    }

    private constructor(parcel: Parcel) : super(parcel) {
        patch = parcel.readParcelable(CustomPatchFrameAsset::class.java.classLoader)!!
        relativeScale = parcel.readFloat()
        fixedRatio = parcel.readInt() != 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(patch, flags)
        dest.writeFloat(relativeScale)
        dest.writeInt(if (fixedRatio) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FrameAsset> {
            override fun createFromParcel(source: Parcel) = FrameAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<FrameAsset>(size)
        }
    }
}
