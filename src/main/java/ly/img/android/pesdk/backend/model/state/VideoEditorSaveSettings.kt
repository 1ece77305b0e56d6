package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.result.ImageSize
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * Save settings of the video export.
 *
 * @see ly.img.android.pesdk.backend.model.state.manager.ImglySettings
 */
class VideoEditorSaveSettings @JvmOverloads constructor(parcel: Parcel? = null) : SaveSettings(parcel) {

    /**
     * Bit rate used for the video export.
     */
    var bitRate: Int by ValueSetting(-1, Int::class.javaObjectType, RevertStrategy.NONE, true, arrayOf())
        /**
         * Only code in this module may change the bit rate. The default of -1 is kept as is and is
         * never checked here.
         */
        internal set

    /**
     * The export size of the video export.
     */
    var exportSize: ImageSize by ValueSetting(DEFAULT_SIZE, ImageSize::class.java, RevertStrategy.NONE, true, arrayOf())

    /**
     * I-frame interval in seconds.
     */
    var iFrameIntervalInSeconds: Int by ValueSetting(2, Int::class.javaObjectType, RevertStrategy.NONE, true, arrayOf())


    /**
     * Set the [ExportFormat] of the export.
     */
    fun updateExportFormat(exportFormat: ExportFormat) {
        this.exportFormat = exportFormat
    }

    /**
     * Allow fast trimming.
     */
    var allowFastTrim: Boolean by ValueSetting(false, Boolean::class.javaObjectType, RevertStrategy.NONE, true, arrayOf())

    /**
     * Frame rate of the export.
     */
    val exportFrameRate: Int by ValueSetting(-1, Int::class.javaObjectType, RevertStrategy.NONE, true, arrayOf())

    companion object {
        @JvmField
        val DEFAULT_SIZE = ImageSize.EMPTY

        @JvmField
        val CREATOR: Parcelable.Creator<VideoEditorSaveSettings> =
            object : Parcelable.Creator<VideoEditorSaveSettings> {
                override fun createFromParcel(source: Parcel): VideoEditorSaveSettings {
                    // The parcel constructor restores the values written by writeToParcel.
                    return VideoEditorSaveSettings(source)
                }

                override fun newArray(size: Int): Array<VideoEditorSaveSettings?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
