package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * This class holds the trim settings, start- and end-time.
 */
open class TrimSettings @JvmOverloads constructor(
          parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * The start time of the trim in nanoSeconds, default is 0.
     */
    var startTimeInNanoseconds: Long by ValueSetting(0L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
        arrayOf("TrimSettings.START_TIME"))

    /**
     * The end time of the trim in nanoSeconds, default is -1.
     */
    var endTimeInNanoseconds: Long by ValueSetting(-1L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
        arrayOf("TrimSettings.END_TIME"))

    /**
     * Trim settings count as enabled only when Feature.TRIM is present.
     */
    override fun isFeatureEnabled(): Boolean = hasFeature(Feature.TRIM)

    companion object {

        // Android's Parcelable contract needs this static field to restore the trim times from a
        // Parcel.
        @JvmField
        val CREATOR = object : Parcelable.Creator<TrimSettings> {
            override fun createFromParcel(source: Parcel): TrimSettings =
                TrimSettings(source)

            override fun newArray(size: Int): Array<TrimSettings?> = arrayOfNulls(size)
        }
    }
}
