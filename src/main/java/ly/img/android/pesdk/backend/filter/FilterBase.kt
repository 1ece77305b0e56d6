package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.model.base.Asset

/**
 * Base class for image filters.
 */
open class FilterBase : Asset {
    /**
     * These are the defaults. LutFilter keeps base 1 and current 0, while ScaledFilter overrides
     * both with 0.5.
     */
    open val baseScale: Float = 1f
    open val currentScale: Float = 0f

    protected constructor(id: String) : super(id)

    /**
     * Checks to see whether this is a [FilterMarker] or not
     *
     * @return True if this class is a [FilterMarker]
     */
    fun isFilterMarker(): Boolean = this is FilterMarker

    /**
     * Marker interface for filter classes.
     */
    interface FilterMarker

    companion object {

        /**
         * This Object could be used as neutral filter.
         */
        @JvmField
        val NONE: FilterBase = FilterBase("imgly_filter_none")

        @JvmField
        val CREATOR = object : Parcelable.Creator<FilterBase> {
            override fun newArray(size: Int): Array<FilterBase?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): FilterBase {
                return FilterBase(source)
            }
        }
    }

//region Parcelable Implementation
    /**
     * Create new option from a parcel.
     *
     * @param parcel internal parcel used to write/read stored values
     */
    protected constructor(parcel: Parcel) : super(parcel)

    override fun getModelClass(): Class<out Asset> {
        return FilterBase::class.java
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the Asset state is written here; subclasses append their own fields after it.
     */
    override fun writeToParcel(destination: Parcel, flags: Int) {
        super.writeToParcel(destination, flags)
    }
//endregion
}
