/*
 * Holds the Uri of the editor's input as a value setting with revert strategy NONE, and the
 * companion's creator rebuilds it from a parcel through the constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The input of the editor.
 */
open class LoadSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * The Uri of the image or video to edit.
     */
    var sourceUri: Uri? by ValueSetting(null, Uri::class.java, RevertStrategy.NONE, true)

    companion object {
        // JvmField makes CREATOR a static field, as Android requires of Parcelable classes.
        @JvmField
        val CREATOR = object : Parcelable.Creator<LoadSettings> {
            override fun createFromParcel(source: Parcel): LoadSettings = LoadSettings(source)

            override fun newArray(size: Int): Array<LoadSettings?> = arrayOfNulls(size)
        }
    }
}
