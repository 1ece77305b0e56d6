package ly.img.android.pesdk.backend.filter

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import ly.img.android.model.base.Asset
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * This represents a filter preset that is based on a lut
 */
open class LutFilter: FilterBase, FilterBase.FilterMarker {
    override val baseScale: Float = DEFAULT_BASE_SCALE
    override val currentScale: Float = DEFAULT_CURRENT_SCALE
    val width: Int
    val height: Int
    private val lutImageSource: ImageSource

    /**
     * -1 until the size is known.
     */
    private var textureSize: Int

    /**
     * Create a new Filter.
     *
     * @param id unique filter id
     * @param lutImageSource the lut source of the filter
     */
    constructor(id: String?, lutImageSource: ImageSource, width: Int, height: Int) : super(id!!) {
        this.lutImageSource = lutImageSource
        this.width = width
        this.height = height
        textureSize = -1
    }

    /**
     * Create a new Filter.
     *
     * @param id unique filter id
     * @param lutImageSource the lut source of the filter
     * @param textureSize the textureSize this filter is intended for, must be a power of two
     */
    constructor(id: String?, lutImageSource: ImageSource, width: Int, height: Int, textureSize: Int) : super(id!!) {
        this.lutImageSource = lutImageSource
        this.width = width
        this.height = height
        this.textureSize = textureSize
        // Power-of-two check. A power of two has one bit set, so x and (x - 1) is 0. For example,
        // 512 and 511 = 0 passes, while 500 and 499 = 496 throws. A textureSize of 0 also passes.
        if (textureSize and textureSize - 1 != 0) {
            throw RuntimeException("TextureSize must be pow of 2!: 64, 128, 256, 512, 1024, 2048, 4096")
        }

        // This only logs and the filter is still created. With textureSize 512 the limits are
        // width * height up to 256 and each side up to 128.
        if (height * width > 256 || (width > textureSize / 4 || height > textureSize / 4)) {
            Log.i("Lut", "Warning: ColorLut configuration seems to be wrong")
        }
    }

    override fun getModelClass(): Class<out Asset> {
        return FilterBase::class.java
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as LutFilter

        if (width != other.width) return false
        if (height != other.height) return false
        if (lutImageSource != other.lutImageSource) return false

        return true
    }

    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + lutImageSource.hashCode()
        return result
    }

    fun getLutBitmap(): Bitmap {
        // This throws if the source yields no bitmap.
        val lutBitmap = lutImageSource.bitmap!!

        // On the main thread getTextureSize() can still be -1, so an unknown size is taken from
        // the decoded bitmap width.
        if (getTextureSize() == -1) {
            textureSize = lutBitmap.width
        }


        if (height * width > 256 || (width > getTextureSize() / 4 || height > getTextureSize() / 4)) {
            Log.i("Lut", "Warning: ColorLut configuration seems to be wrong")
        }

        // A size mismatch is only logged; the bitmap is returned anyway.
        if (getTextureSize() != lutBitmap.width || getTextureSize() != lutBitmap.height) {
            Log.e("Lut", "Error: ColorLut bitmap image size do not match \"textureSize\" configuration." +
                    " The result will be wrong or in bad quality!")
        }

        return lutBitmap
    }

    /**
     * Off the main thread an unknown size is read from the source once and cached. On the main
     * thread it stays -1 and is returned as -1.
     */
    fun getTextureSize():Int{
        if(textureSize == -1){
            // The size is not read from the source on the main thread.
            if(ThreadUtils.isMainThread()){
                return textureSize
            }
            textureSize = lutImageSource.size.width
        }
        return textureSize
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(width)
        dest.writeInt(height)
        // This can write -1 when called on the main thread with the size unknown. The parcel
        // constructor keeps that -1, so the size is resolved again later.
        dest.writeInt(getTextureSize())
        dest.writeParcelable(lutImageSource, flags)
    }

    /**
     * Create new option from a parcel.
     *
     * @param parcel internal parcel used to write/read stored values
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        // The read order must match writeToParcel: width, height, textureSize, then the image
        // source.
        width = parcel.readInt()
        height = parcel.readInt()
        textureSize = parcel.readInt()
        lutImageSource = parcel.readParcelable(ImageSource::class.java.classLoader)!!
    }

    companion object {
        private const val DEFAULT_BASE_SCALE = 1.0f
        private const val DEFAULT_CURRENT_SCALE = 0.0f

        @JvmField
        val CREATOR = object : Parcelable.Creator<LutFilter> {
            override fun newArray(size: Int): Array<LutFilter?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): LutFilter {
                return LutFilter(source)
            }
        }
    }
}
