package ly.img.android.sdk.config

import android.net.Uri
import android.util.Log
import ly.img.android.d_2
import ly.img.android.pesdk.backend.model.constant.f_2
import ly.img.android.pesdk.backend.model.constant.g_2
import ly.img.android.pesdk.backend.model.constant.j_2
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.i_2
import kotlin.math.roundToInt

class Export {

    /**
     * Image export options: quality and format.
     */
    var image: Image? = null

    /**
     * Video export options: bit rate, codec and format.
     */
    var video: Video? = null

    /**
     * Export target: a content:// or file:// URI, or a path whose last segment is the file name.
     */
    var filename: String? = null

    /**
     * If set to true the product will always export the edited image or video, not only when necessary.
     */
    var force: Boolean = false

    var serialization: Serialization? = null

    fun applyOn(settingsList: i_2) {
        // Setting the image export options to the SDK.
        try {
            // Photo-editor settings are touched only when a() returns d_2.PESDK. If a class used
            // here cannot be loaded, the NoClassDefFoundError is swallowed and the whole block is
            // skipped silently.
            if (settingsList.a() == d_2.PESDK) {
                val settings = settingsList.getSettingsModel(PhotoEditorSaveSettings::class.java)
                settings.e0(if (force) g_2.EXPORT_ALWAYS else g_2.EXPORT_IF_NECESSARY)
                filename?.let {
                    // filename is non-null inside this let, so the j0() branch of setExportPath is
                    // never reached from applyOn.
                    setExportPath(filename, settings)
                }
                this.image?.let { image ->
                    image.quality?.let {
                        // Quality is scaled from 0..1 to a whole number, e.g. 0.9 becomes 90.
                        settings.s0((it.toFloat() * 100f).roundToInt())
                    }
                    image.format?.let { format ->
                        settings.q0(when (format) {
                            // TIFF is exported as PNG and HEIF as JPEG, each with a logged
                            // warning.
                            ImageFormat.IMAGE_TIFF -> {
                                Log.w("ConfigLoader", "image.format TIFF not supported on Android fallback to PNG.")
                                f_2.PNG
                            }
                            ImageFormat.IMAGE_PNG -> f_2.PNG
                            ImageFormat.IMAGE_HEIF -> {
                                Log.w("ConfigLoader", "image.format HEIF not supported on Android fallback to JPEG.")
                                f_2.JPEG
                            }
                            ImageFormat.IMAGE_JPEG -> f_2.JPEG
                        })
                    }
                }
            }
        } catch (ignore: NoClassDefFoundError) {
        }

        // Setting the video export options to the SDK.
        try {
            if (settingsList.a() == d_2.VESDK) {
                val settings = settingsList.getSettingsModel(VideoEditorSaveSettings::class.java)
                settings.e0(if (force) g_2.EXPORT_ALWAYS else g_2.EXPORT_IF_NECESSARY)
                filename?.let {
                    setExportPath(filename, settings)
                }
                this.video?.let { video ->
                    video.bitRate?.let {
                        settings.u0(it.toInt())
                    }
                    video.codec?.let { codec ->
                        settings.v0(when (codec) {
                            VideoCodec.H264 -> j_2.MP4
                            // HEVC maps to the same j_2.MP4 value as H264.
                            VideoCodec.HEVC -> {
                                Log.w("ConfigLoader", "video.codec HEVC not supported on Android fallback to H264.")
                                j_2.MP4
                            }
                            VideoCodec.VP8 -> j_2.VP8
                        })
                    }
                    video.format?.let { format ->
                        when (format) {
                            // The container format only triggers a warning for quicktime. No
                            // format value is passed to the settings.
                            VideoFormat.VIDEO_QUICKTIME -> {
                                Log.w("ConfigLoader", "video.format quicktime container not supported on Android fallback to MP4.")
                            }
                            else -> {}
                        }
                    }
                }
            }
        } catch (ignore: NoClassDefFoundError) {
        }
    }

    companion object {
        fun setExportPath(fileName: String?, config: SaveSettings) {
            if (fileName != null) {
                if (fileName.contains("content://") || fileName.contains("file://")) {
                    val uri = Uri.parse(fileName)
                    config.k0(uri)
                } else {
                    val filePathAndName = fileName.substringAfter("://")
                    val filePath = filePathAndName.substringBeforeLast("/")
                    val fileNameAndExtension = filePathAndName.substringAfterLast("/")
                    config.h0(filePath, fileNameAndExtension)
                }
            } else {
                config.j0()
            }
        }
    }
}
