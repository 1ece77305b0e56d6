/*
 * A deprecated settings type that keeps no values of its own, so hasValues always returns false,
 * and its two lazy fields look up the LoadSettings and LoadState models only when first read.
 * Loading the companion object creates an ImageSource for a bundled preview drawable, and the
 * CREATOR rebuilds instances through the protected parcel constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

@Deprecated("Please use LoadSettings instead")
open class EditorLoadSettings : ImglySettings {
    /**
     * These are held as Lazy objects rather than delegates, so callers read them through value,
     * and getStateModel runs on the first such read.
     */
    private val loadSettings = lazy { getStateModel(LoadSettings::class.java) }
    private val loadState = lazy { getStateModel(LoadState::class.java) }

    /**
     * Initialize an empty EditorLoadSettings Object.
     */
    constructor() : super()

    /**
     * init from parcel.
     *
     * @param parcel to init the state
     */
    protected constructor(parcel: Parcel) : super(parcel)

    override fun hasValues(): Boolean {
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        init {
            ImageSource.create(R.drawable.imgly_filter_preview_photo)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<EditorLoadSettings> = object : Parcelable.Creator<EditorLoadSettings> {
            override fun createFromParcel(source: Parcel): EditorLoadSettings {
                return EditorLoadSettings(source)
            }

            override fun newArray(size: Int): Array<EditorLoadSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

}
