/*
 * Holds one integer setting, radius, which starts at 0 and is declared through a ValueSetting
 * delegate with a primitive revert strategy; the companion CREATOR rebuilds an instance from a
 * Parcel by handing it to the parcel constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class CropMaskSettings : ImglySettings {
    private var radius: Int by ValueSetting(
            0,
            Int::class.javaObjectType,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf("CropMaskSettings.RADIUS")
    )

    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CropMaskSettings> = object : Parcelable.Creator<CropMaskSettings> {
            override fun createFromParcel(source: Parcel): CropMaskSettings =
                    CropMaskSettings(source)

            override fun newArray(size: Int): Array<CropMaskSettings?> =
                    arrayOfNulls<CropMaskSettings>(size)
        }
    }
}
