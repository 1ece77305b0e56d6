package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.model.base.Asset

/**
 * This represents a filter preset that is not based on a lut
 */
open class ScaledFilter: FilterBase, FilterBase.FilterMarker {

    val firstValue: Int
    val secondValue: Int

    /**
     * Create a new Filter.
     *
     * @param id unique filter id
     * @param firstValue first usage value
     * @param secondValue second usage value
     */
    constructor(id: String, firstValue: Int, secondValue: Int) : super(id) {
        this.firstValue = firstValue
        this.secondValue = secondValue
    }

    /**
     * This reports FilterBase, not ScaledFilter, as the model class, the same as LutFilter does.
     */
    override fun getModelClass(): Class<out Asset> {
        return FilterBase::class.java
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as ScaledFilter

        if (firstValue != other.firstValue) return false
        if (secondValue != other.secondValue) return false

        return true
    }

    /**
     * Both scales are fixed at 0.5 for every ScaledFilter, whatever firstValue and secondValue
     * hold.
     */
    override val baseScale: Float
        get() = DEFAULT_FACTOR

    override val currentScale: Float
        get() = DEFAULT_OFFSET

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + firstValue
        result = 31 * result + secondValue
        return result
    }

    /**
     * The write order must match the parcel constructor: Asset state first, then firstValue, then
     * secondValue.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(firstValue)
        dest.writeInt(secondValue)
    }

    /**
     * Create new option from a parcel.
     *
     * @param parcel internal parcel used to write/read stored values
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        // Both fields are Int, so reading them in a different order from writeToParcel would swap
        // them without any error.
        firstValue = parcel.readInt()
        secondValue = parcel.readInt()
    }

    companion object {
        private const val DEFAULT_FACTOR = 0.5f
        private const val DEFAULT_OFFSET = 0.5f

        @JvmField
        val CREATOR = object : Parcelable.Creator<ScaledFilter> {
            override fun newArray(size: Int): Array<ScaledFilter?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): ScaledFilter {
                return ScaledFilter(source)
            }
        }
    }
}
