/*
 * Holds the chosen filter and its intensity as value settings, each with a primitive revert
 * strategy and its own event name, and the companion's creator rebuilds them from a parcel through
 * the constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.filter.FilterBase
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The chosen filter and how strongly it is applied.
 */
open class FilterSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * The filter, [FilterBase.NONE] for none.
     */
    var filter: FilterBase by ValueSetting(FilterBase.NONE, FilterBase::class.java, RevertStrategy.PRIMITIVE, true,
        arrayOf("FilterSettings.FILTER"))

    /**
     * The intensity of the filter, from 0 to 1.
     */
    var intensity: Float by ValueSetting(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
        arrayOf("FilterSettings.INTENSITY"))

    /**
     * These settings count as enabled only while hasFeature reports the filter feature.
     */
    override fun isFeatureEnabled(): Boolean = hasFeature(Feature.FILTER)

    companion object {
        // JvmField makes CREATOR a plain static field, which is where Android's Parcelable
        // machinery looks for it.
        @JvmField
        val CREATOR = object : Parcelable.Creator<FilterSettings> {
            override fun createFromParcel(source: Parcel): FilterSettings = FilterSettings(source)

            override fun newArray(size: Int): Array<FilterSettings?> = arrayOfNulls(size)
        }
    }
}
