package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Configures the crop aspects: whether the transform tool opens first to force a crop.
 */
class UiConfigAspect @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * When the transform tool opens first to force a crop.
     */
    var forceCropMode: ForceCrop by ValueSetting(ForceCrop.SHOW_TOOL_NEVER, ForceCrop::class.java, RevertStrategy.NONE, true)

    /**
     * When the transform tool opens first.
     */
    enum class ForceCrop {
        SHOW_TOOL_NEVER,
        SHOW_TOOL_WHEN_CROP_UNMATCHED,
        SHOW_TOOL_ALWAYS
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigAspect> = object : Parcelable.Creator<UiConfigAspect> {
            override fun createFromParcel(source: Parcel) = UiConfigAspect(source)
            override fun newArray(size: Int): Array<UiConfigAspect?> = arrayOfNulls(size)
        }
    }
}
