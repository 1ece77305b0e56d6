package ly.img.android.pesdk.backend.operator.rox.saver

import androidx.annotation.Keep
import kotlin.math.roundToInt
import ly.img.android.extras.DimensionUtils
import ly.img.android.export.muxer.VideoEncoder
import ly.img.android.result.pool.MultiRect
import ly.img.android.playback.GlTexture
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.roxoperator.RoxSaveOperation

/**
 * Export class for creating a video
 */
@Keep
class RoxSaverVideo @Keep constructor(saveOperation: RoxSaveOperation) : RoxSaver(saveOperation) {
  /**
   * Resolved on first use, after the state handler is set.
   */
  private val transformSettings by lazy { stateHandler[TransformSettings::class.java] }
  private val showState by lazy { stateHandler[EditorShowState::class.java] }
  private val videoState by lazy { stateHandler[VideoState::class.java] }
  private val videoSaveSettings by lazy { stateHandler[VideoEditorSaveSettings::class.java] }
  private val trimSettings by lazy { stateHandler[TrimSettings::class.java] }
  private val loadState by lazy { stateHandler[LoadState::class.java] }
  private val loadSettings by lazy { stateHandler[LoadSettings::class.java] }
  private val progressState by lazy { stateHandler[ProgressState::class.java] }
  private val saveState by lazy { stateHandler[EditorSaveState::class.java] }

  /**
   * Decides if we allow the fast trim export, if the export fails we will disable it and restart
   * with normal trim
   */
  private var allowFastTrim = true

  /**
   * Holds the latest encoded frame of this call until interruptChunkBench() passes it on.
   */
  private var previewTexture: GlTexture? = null

  /**
   * Width of the export
   */
  private var exportWidth = 0

  /**
   * Height of the export
   */
  private var exportHeight = 0

  /**
   * The export framerate.
   */
  private var exportFPS = 0

  /**
   * Encoder to create the target video file with the state that has been set up
   */
  private lateinit var videoEncoder: VideoEncoder

  @Keep
  override fun finishingExport() {
    videoEncoder.finishEncoding()
  }

  @Keep
  override fun processChunk(iterationStep: Int): ChunkState {
    // A trim end of zero or less means no end is set, so videoState.duration * 1000 is used
    // instead.
    val endTimeInUS: Long =
      trimSettings.endTimeInNanoseconds.let { if (it <= 0L) null else it } ?: (videoState.duration * 1000)

    // At least 1, so the progress total is never zero.
    val maxFrameCount = DimensionUtils.clampMin(endTimeInUS, 1L)

    // Fast trim copies every chunk within this one call, ignoring the frame budget. A negative
    // copyNextChunk() result ends the copy.
    if (videoEncoder.isFastTrimming()) {
      try {
        var progress = videoEncoder.copyNextChunk()
        while (progress >= 0) {
          progressState.updateExportProgress(0, maxFrameCount, progress)
          progress = videoEncoder.copyNextChunk()
        }
      } catch (e: IllegalStateException) {
        // In this case we have to retry to export but not use this optimization feature.
        allowFastTrim = false
        // Rebuilds the encoder with fast trim disabled. PROCESSING keeps the loop going with
        // normal frame encoding.
        startExport() // We restart the export
        return ChunkState.PROCESSING
      }

      return ChunkState.DONE
    }

    // A video state that is not ready ends the export.
    if (!videoState.isReady) {
      return ChunkState.DONE
    }

    val stageRect = MultiRect.obtain()
    showState.getStageRect(stageRect)
    val framedGlTexture = requestTile(stageRect)
    stageRect.recycle()

    // The frame is not rendered yet, so the step is retried without encoding anything.
    if (framedGlTexture == null) {
      return ChunkState.INIT_PHASE
    }

    // Update preview on UI
    previewTexture = framedGlTexture

    // Progress is counted from the trim start, not from the start of the video.
    progressState.updateExportProgress(
      trimSettings.startTimeInNanoseconds,
      maxFrameCount,
      videoState.presentationTime,
    )

    // Enqueue current frame to Encoder
    videoEncoder.encodeFrame(framedGlTexture)
    // Request the next frame
    videoState.requestNextFrame()

    // The frame is encoded before the next one is requested, so every frame is enqueued once.
    return ChunkState.PROCESSING
  }

  @Keep
  override fun startChunkBench() {
    // Start and pause apply only to frame encoding, not to fast trim copying.
    if (!videoEncoder.isFastTrimming()) {
      videoEncoder.startEncoding()
    }
  }

  @Keep
  override fun interruptChunkBench() {
    if (!videoEncoder.isFastTrimming()) {
      videoEncoder.pauseEncoding()
    }

    // Only the last frame of this call reaches the UI preview.
    previewTexture?.let { updatePreviewTexture(it) }
    previewTexture = null
  }

  @Keep
  override fun startExport() {
    // Size priority: explicit output size, then the stage rect for original size, then the
    // configured export size.
    if (!transformSettings.outputSize.isEmpty()) {
      exportWidth = transformSettings.outputSize.width
      exportHeight = transformSettings.outputSize.height
    } else if (videoSaveSettings.exportSize.isEmpty()) {
      val stageRect = MultiRect.obtain()
      showState.getStageRect(stageRect)
      // Rounded to whole pixels, e.g. 1919.6 becomes 1920.
      exportWidth = stageRect.width.roundToInt()
      exportHeight = stageRect.height.roundToInt()
      stageRect.recycle()
    } else {
      exportWidth = videoSaveSettings.exportSize.width
      exportHeight = videoSaveSettings.exportSize.height
    }
    // Falls back to 30 fps when there is no video source.
    exportFPS = loadState.videoSource?.frameRate ?: 30

    try {
      // Fast trim is requested only while allowFastTrim is true and
      // saveState.hasModifications(...) returns false.
      videoEncoder = VideoEncoder(
        sourceUri = loadSettings.sourceUri,
        outputUri = saveState.outputUri!!,
        orientation = loadState.videoSource!!.rotation,
        exportWidth = exportWidth,
        exportHeight = exportHeight,
        exportFPS = exportFPS,
        startTime = trimSettings.startTimeInNanoseconds,
        endTime = trimSettings.endTimeInNanoseconds.let { if (it <= 0) null else it } ?: (videoState.duration * 1000),
        iFrameInterval = videoSaveSettings.iFrameIntervalInSeconds,
        mediaType = saveState.exportType.mimeType,
        bitRate = videoSaveSettings.bitRate.let { if (it <= 0) null else it } ?: loadState.videoSource!!.bitRate,
        allowFastTrim = allowFastTrim && !saveState.hasModifications(videoSaveSettings.allowFastTrim),
      )
    } catch (e: IllegalStateException) {
      // The flag is cleared before retrying, so this recursion happens at most once; without fast
      // trim there is nothing left to retry.
      if (allowFastTrim) {
        allowFastTrim = false
        // Retry without fast trim.
        startExport()
      } else throw e
    }
  }
}
