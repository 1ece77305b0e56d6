/*
 * Stores a single theme value as an ImglySettings value and makes it Parcelable through the
 * CREATOR below.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Use this model to change the theme of the PhotoEditorSDK.
 */
open class UiConfigTheme : ImglySettings {

    /**
     * Int::class.javaObjectType passes the boxed Integer class to ValueSetting; the value is 0
     * until one is set.
     */
    var theme: Int by ValueSetting(0, Int::class.javaObjectType, RevertStrategy.NONE, false)

    constructor()
    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        /**
         * Required for parcelable
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigTheme> = object : Parcelable.Creator<UiConfigTheme> {
            // Uses the protected Parcel constructor, which restores the value through
            // ImglySettings.
            override fun createFromParcel(source: Parcel) = UiConfigTheme(source)
            override fun newArray(size: Int): Array<out UiConfigTheme?> = arrayOfNulls(size)
        }
    }
}
