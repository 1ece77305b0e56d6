package ly.img.android.pesdk.backend.model.state

import ly.img.android.EditorProduct
import ly.img.android.result.ImageSize
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * <p>
 * A [LoadState] holds information about the input source that should be loaded
 * into the editor.
 * </p>
 *
 * State Events:
 *
 * * "LoadState.IS_READY"
 * With this event we want to notify the UI that the [LoadState] is ready.
 *
 * * "LoadState.SOURCE_INFO"
 * This is send once the source info is loaded and the [VideoSource] or [ImageSource] is been created
 *
 * * "LoadState.SOURCE_IS_BROKEN"
 * This is send if the source is broken so that it can't be loaded.
 * It will be called immediately after "LoadState.IS_READY".
 *
 * * "LoadState.SOURCE_IS_UNSUPPORTED"
 * This is send if the source has a type that is unsupported by the current editor product.
 * It will be called immediately after "LoadState.IS_READY".
 *
 */
open class LoadState : ImglyState() {
  /**
   * Cleared after every finished loadSource(), so startLoadingIfShown() can queue a further load
   * later.
   */
  private var loadStarted: Boolean = false

  private var currentImageSource: ImageSource? = null
  private var currentVideoSource: VideoSource? = null

  private val loadSettings: LoadSettings by lazy {
    getState(LoadSettings::class.java)
  }
  private val saveSettings: SaveSettings by lazy {
    getState(SaveSettings::class.java)
  }

  /**
   * BROKEN and UNKNOWN match neither IMAGE nor VIDEO, so a broken source also counts as
   * unsupported. Products other than PESDK and VESDK are never unsupported.
   */
  private fun isUnsupportedSource() = (product == EditorProduct.PESDK && sourceType != SourceType.IMAGE) ||
    (product == EditorProduct.VESDK && sourceType != SourceType.VIDEO)

  /**
   * A broken source dispatches both SOURCE_IS_BROKEN and SOURCE_IS_UNSUPPORTED, in that order.
   */
  private fun checkSourceErrors() {
    if (sourceType == SourceType.BROKEN) {
      dispatchEvent("LoadState.SOURCE_IS_BROKEN")
    }

    if (isUnsupportedSource()) {
      dispatchEvent("LoadState.SOURCE_IS_UNSUPPORTED")
    }
  }

  /**
   * Returns the [SourceType] of the current load source
   */
  var sourceType: SourceType = SourceType.UNKNOWN
    private set

  val videoSource: VideoSource?
    get() = when (product) {
      EditorProduct.VESDK -> this.currentVideoSource
      else -> null
    }

  open val isBroken: Boolean
    get() = sourceType == SourceType.BROKEN

  /**
   * @return true, if a [SourceType] could be found from the load settings.
   */
  open val hasSource: Boolean
    get() = sourceType !== SourceType.UNKNOWN

  /**
   * Create source from the load settings.
   * The source type is [SourceType.BROKEN] if no source uri is set or no supported source could be created from it.
   */
  open fun loadSource() {
    val sourceUri = loadSettings.sourceUri
    // Nothing of an earlier load stays, so a URI that can't be loaded now is BROKEN.
    currentImageSource = null
    currentVideoSource = null
    sourceType = SourceType.UNKNOWN
    if (sourceUri != null) {
      // The image is tried first. The source is kept only if isSupportedImage holds.
      ImageSource.create(sourceUri).also {
        if (it.isSupportedImage) {
          currentImageSource = it
          sourceType = SourceType.IMAGE
        }
      }

      // imageSource reads through product, so the video attempt always runs under any product
      // other than PESDK.
      if (imageSource == null) {
        VideoSource.create(sourceUri).also {
          if (it.isSupportedVideoContainer) {
            currentVideoSource = it
            sourceType = SourceType.VIDEO
          }
        }
      }

      // Reset before the events go out, so listeners reacting to IS_READY can start a new load.
      loadStarted = false

      // A URI that yields neither an image nor a video becomes BROKEN, never UNKNOWN.
      if (sourceType == SourceType.UNKNOWN) {
        sourceType = SourceType.BROKEN
      }

      dispatchEvent("LoadState.IS_READY")
      checkSourceErrors()

    } else {
      // Without a URI no IS_READY or error event is dispatched here. Only the caller's SOURCE_INFO
      // follows.
      loadStarted = false
      sourceType = SourceType.BROKEN
    }
  }

  /**
   * Loads at most once at a time: the flag blocks new tasks until loadSource() resets it. Nothing
   * loads while the UI is hidden.
   */
  open fun startLoadingIfShown(editorShowState: EditorShowState) {
    if (editorShowState.isUiVisible && !loadStarted) {
      loadStarted = true

      ThreadUtils.getWorker().addTask(object : ThreadUtils.Task("ImageSourcePathLoad") {
        override fun run() {
          // Runs on the worker thread, so SOURCE_INFO always follows IS_READY and the error
          // events.
          loadSource()
          dispatchEvent("LoadState.SOURCE_INFO")
          // The stage fits the image once its size is known.
          editorShowState.setFitMode(true)
        }
      })
    }

  }

  /**
   * returns the [ImageSource] of this state.
   * Returns `null` if not image source was set.
   */
  val imageSource: ImageSource?
    get() = when (product) {
      EditorProduct.PESDK -> this.currentImageSource
      else -> null
    }

  /**
   * The image size wins over the video size. With neither, the result is ImageSize.EMPTY, not
   * null.
   */
  val sourceSize: ImageSize
    get() = (imageSource?.size ?: videoSource?.size) ?: ImageSize.EMPTY

  enum class SourceType {
    UNKNOWN, BROKEN, IMAGE, VIDEO, MOTION_PHOTO
  }
}
