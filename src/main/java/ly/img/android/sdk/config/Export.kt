package ly.img.android.sdk.config

import android.net.Uri
import android.util.Log
import ly.img.android.EditorProduct
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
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

    fun applyOn(settingsList: StateHandler) {
        // Setting the image export options to the SDK.
        try {
            // Photo-editor settings are touched only when mode is EditorProduct.PESDK. If a class used
            // here cannot be loaded, the NoClassDefFoundError is swallowed and the whole block is
            // skipped silently.
            if (settingsList.mode == EditorProduct.PESDK) {
                val settings = settingsList.getState(PhotoEditorSaveSettings::class.java)
                settings.outputMode = if (force) OutputMode.EXPORT_ALWAYS else OutputMode.EXPORT_IF_NECESSARY
                filename?.let {
                    // filename is non-null inside this let, so the setTempOutput() branch of setExportPath is
                    // never reached from applyOn.
                    setExportPath(filename, settings)
                }
                this.image?.let { image ->
                    image.quality?.let {
                        // Quality is scaled from 0..1 to a whole number, e.g. 0.9 becomes 90.
                        settings.jpegQuality = (it * 100f).roundToInt()
                    }
                    image.format?.let { format ->
                        settings.setImageExportFormat(when (format) {
                            // TIFF is exported as PNG and HEIF as JPEG, each with a logged
                            // warning.
                            ImageFormat.IMAGE_TIFF -> {
                                Log.w("ConfigLoader", "image.format TIFF not supported on Android fallback to PNG.")
                                ImageExportFormat.PNG
                            }
                            ImageFormat.IMAGE_PNG -> ImageExportFormat.PNG
                            ImageFormat.IMAGE_HEIF -> {
                                Log.w("ConfigLoader", "image.format HEIF not supported on Android fallback to JPEG.")
                                ImageExportFormat.JPEG
                            }
                            ImageFormat.IMAGE_JPEG -> ImageExportFormat.JPEG
                        })
                    }
                }
            }
        } catch (ignore: NoClassDefFoundError) {
        }

        // Setting the video export options to the SDK.
        try {
            if (settingsList.mode == EditorProduct.VESDK) {
                val settings = settingsList.getState(VideoEditorSaveSettings::class.java)
                settings.outputMode = if (force) OutputMode.EXPORT_ALWAYS else OutputMode.EXPORT_IF_NECESSARY
                filename?.let {
                    setExportPath(filename, settings)
                }
                this.video?.let { video ->
                    video.bitRate?.let {
                        settings.bitRate = it
                    }
                    video.codec?.let { codec ->
                        settings.updateExportFormat(when (codec) {
                            VideoCodec.H264 -> ExportFormat.VIDEO_MP4
                            // HEVC maps to the same MP4 (H264) format as H264.
                            VideoCodec.HEVC -> {
                                Log.w("ConfigLoader", "video.codec HEVC not supported on Android fallback to H264.")
                                ExportFormat.VIDEO_MP4
                            }
                            VideoCodec.VP8 -> ExportFormat.VIDEO_WEBM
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
                    config.setUserOutput(uri)
                } else {
                    val filePathAndName = fileName.substringAfter("://")
                    val filePath = filePathAndName.substringBeforeLast("/", "")
                    val fileNameAndExtension = filePathAndName.substringAfterLast("/")
                    config.setGalleryOutput(filePath, fileNameAndExtension)
                }
            } else {
                config.setTempOutput()
            }
        }
    }
}
