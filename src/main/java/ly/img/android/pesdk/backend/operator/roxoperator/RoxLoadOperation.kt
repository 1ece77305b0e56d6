/*
 * Loads the editor's source (an image, a video, or a broken-file placeholder) into a
 * SourceRenderer and renders requested regions of it into GL framebuffer textures, copying video
 * timing and readiness into VideoState. glSetup must run first: it creates the renderer with the
 * trim range and a clamped seek position, creates a density-scaled preview texture, then loads the
 * source. doOperation then renders each request. The public video-control methods forward to the
 * renderer only once it exists, and stopVideo and seekVideoToState also skip while exporting or
 * while the UI is visible. Videos turn caching off, so each frame re-runs the operation; images
 * turn it on.
 */
package ly.img.android.pesdk.backend.operator.roxoperator

import android.net.Uri
import android.opengl.GLES20
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import ly.img.android.R
import ly.img.android.result.pool.MultiRect
import ly.img.android.gl.quad.GlResource
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.playback.GlTexture
import ly.img.android.playback.SourceRenderer
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo
import ly.img.android.pesdk.utils.TimeUtils

/**
 * The Operator that loads the source image or video and renders the requested region of it.
 */
open class RoxLoadOperation : RoxGlOperation() {

    /**
     * Set only for video sources, so loadSource skips a reload only when the same video URI is
     * already loaded. A null source URI also equals the initial null and returns early.
     */
    private var loadedUri: Uri? = null
    private lateinit var sourceRenderer: SourceRenderer

    private val loadState: LoadState by lazy { stateHandler.getState(LoadState::class.java) }
    private val videoState: VideoState by lazy { stateHandler.getState(VideoState::class.java) }
    private val trimSettings: TrimSettings by lazy { stateHandler.getState(TrimSettings::class.java) }
    private val loadSettings: LoadSettings by lazy { stateHandler.getState(LoadSettings::class.java) }
    private val editorSaveState: EditorSaveState by lazy { stateHandler.getState(EditorSaveState::class.java) }
    private val editorShowState: EditorShowState by lazy { stateHandler.getState(EditorShowState::class.java) }

    private val requestedTextureDelegate = SetupDelegate {
        GlFrameBufferTexture().also { texture ->
            texture.setFilter(GLES20.GL_LINEAR)
        }
    }
    /**
     * One texture is reused for every request and resized to each request's width and height.
     */
    private val requestedTexture by requestedTextureDelegate

    private val memoryConsumptionFactor = 1f

    fun stopVideo() {
        // Does nothing before glSetup, while exporting, or while the editor UI is visible.
        if (this::sourceRenderer.isInitialized && !editorSaveState.isExporting && !editorShowState.isUiVisible) {
            sourceRenderer.stopVideo()
        }
    }


    /**
     * Set by requestVideoSeek and cleared in doOperation.
     */
    private val seekPending = AtomicBoolean(false)

    /**
     * Expects glSetup to have run first, since sourceRenderer is lateinit.
     */
    override fun doOperation(requested: OperatorInfo): GlTexture? {
        if (!requested.isPreviewMode) {
            if (!sourceRenderer.hasSource()) {
                loadSource()
            }

            // compareAndSet clears the flag atomically, so one non-preview render consumes each
            // pending seek.
            if (seekPending.compareAndSet(true, false)) {
                videoState.playbackSuspended = sourceRenderer.isVideoPlaying()
            }
        }
        videoState.presentationTimeInNanoseconds = sourceRenderer.videoPresentationTime

        videoState.isReady = sourceRenderer.isVideoReady()

        val texture = requestedTexture
        texture.setSize(requested.width, requested.height)

        // Non-preview requests pass true as the third argument. A false result marks the output
        // incomplete instead of failing.
        if (!sourceRenderer.renderChunk(requested.region, texture, !requested.isPreviewMode)) {
            flagAsIncomplete()
        }

        // Also render the requested region as a square into the shared preview texture
        if (requested.isPreviewMode) {
            val rect = MultiRect.obtain(requested.region)

            // The square uses the shorter side, so a 400x300 region becomes 300x300.
            val previewDimension = Math.min(rect.height, rect.width)
            rect.setSize(previewDimension, previewDimension, null)

            // Relies on glSetup having created the shared preview texture; before that the
            // non-null assertion throws.
            sourceRenderer.renderChunk(rect, previewTexture!!, false)
            rect.recycle()
        }

        // Without caching the operation has to run again, so we flagAsDirty
        if (!canCache) {
            // With caching off, which is the case for videos, the operation is marked dirty again
            // so the next frame re-renders.
            flagAsDirty()
        }

        return requestedTexture
    }

    fun seekVideoToState() {
        if (this::sourceRenderer.isInitialized && !editorSaveState.isExporting && !editorShowState.isUiVisible) {
            sourceRenderer.seekVideo(
                videoState.presentationTimeInNanoseconds,
                videoState.playbackSuspended
            )
        }
    }

    override val estimatedMemoryConsumptionFactor: Float
        get() = memoryConsumptionFactor

    override fun glSetup(): Boolean {
        if (!this::sourceRenderer.isInitialized) {
            sourceRenderer = SourceRenderer().also {
                // Renderer updates mark the operation dirty, except during export.
                it.callback = {
                    if (!editorSaveState.isExporting) {
                        flagAsDirty()
                    }
                }
                it.setVideoRange(
                    trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds
                )
                // Starts at the stored position clamped into the trim range. For example, a 10 s
                // position with a 2 s to 8 s trim seeks to 8 s.
                it.seekVideo(
                    TimeUtils.clamp(
                        videoState.presentationTimeInNanoseconds,
                        trimSettings.startTimeInNanoseconds,
                        trimSettings.endTimeInNanoseconds
                    ), videoState.playbackSuspended
                )
            }

            // Sized at 72 times uiDensity on each side, so a density of 2.0 gives 144x144.
            previewTexture = GlFrameBufferTexture(
                (uiDensity * 72f).roundToInt(),
                (72f * uiDensity).roundToInt()
            ).also { it.setFilter(GLES20.GL_LINEAR) }
        }
        // Returns false when LoadState has no source. Otherwise it loads the source and, during
        // export, seeks to the exact stored frame before reporting success.
        return when {
            loadState.hasSource -> {
                loadSource()
                if (editorSaveState.isExporting) {
                    sourceRenderer.seekVideoFrame(videoState.presentationTimeInNanoseconds)
                }
                true
            }
            else -> false
        }
    }

    /**
     * The pending flag is consumed by the next doOperation call with a non-preview request.
     */
    fun requestVideoSeek() {
        // Setting the flag before flagAsDirty ensures the re-run sees the pending seek.
        seekPending.set(true)
        flagAsDirty()
    }

    fun applyTrimStart(trimSettings: TrimSettings) {
        if (this::sourceRenderer.isInitialized) {
            // A negative trim start is clamped to 0.
            sourceRenderer.seekVideoFrame(trimSettings.startTimeInNanoseconds.coerceAtLeast(0L))
        }
        flagAsDirty()
    }

    fun applyVideoPosition() {
        // Apply video Seek requests
        val seekRequest = videoState.seekRequest
        // A value of -1 means no pending request.
        if (seekRequest > -1 && this::sourceRenderer.isInitialized) {
            // The request is cleared only if it is unchanged since it was read, so a newer request
            // stored in between is kept for the next call.
            if (seekRequest == videoState.seekRequest) {
                videoState.seekRequest = -1
            }
            sourceRenderer.setVideoPosition(seekRequest)
        }
    }

    fun startVideo() {
        if (this::sourceRenderer.isInitialized) {
            sourceRenderer.startVideo()
        }
    }

    fun resumeVideo() {
        if (this::sourceRenderer.isInitialized) {
            sourceRenderer.resumeVideo()
        }
    }

    override fun onRelease() {
        super.onRelease()
        if (this::sourceRenderer.isInitialized) {
            sourceRenderer.stopVideo()
        }
    }

    fun updateVideoRange(trimSettings: TrimSettings) {
        if (this::sourceRenderer.isInitialized) {
            sourceRenderer.setVideoRange(
                trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds
            )
        }
    }

    fun playVideo() {
        if (this::sourceRenderer.isInitialized) {
            sourceRenderer.playVideo()
        }
    }

    fun pauseVideo() {
        if (this::sourceRenderer.isInitialized) {
            sourceRenderer.pauseVideo()
        }
    }


    fun loadSource() {
        if (this::sourceRenderer.isInitialized) {
            val source = loadSettings.sourceUri
            if (loadedUri == source) {
                return
            }

            // BROKEN shows a bundled placeholder image, VIDEO loads the URI as a video, and every
            // other type loads it as an image. Only the video and image branches pass the export
            // flag to the renderer.
            when (loadState.sourceType) {
                LoadState.SourceType.BROKEN -> {
                    sourceRenderer.setImageSource(
                        ImageSource.create(R.drawable.imgly_broken_or_missing_file),
                        false
                    )
                }
                LoadState.SourceType.VIDEO -> {
                    sourceRenderer.setVideoSource(
                        VideoSource.create(loadSettings.sourceUri!!),
                        editorSaveState.isExporting
                    )
                    // Videos change over time, so caching is disabled, and doOperation keeps
                    // flagging the operation dirty.
                    setCanCache(false)
                    loadedUri = source
                }
                else -> {
                    sourceRenderer.setImageSource(
                        ImageSource.create(loadSettings.sourceUri),
                        editorSaveState.isExporting
                    )
                    setCanCache(true)
                }
            }
        }
    }

    companion object {
        /**
         * The companion holds one preview texture for all instances. It starts as null until
         * glSetup assigns it.
         */
        private val previewTextureDelegate = GlResource.Delegate<GlFrameBufferTexture?> { null }
        var previewTexture by previewTextureDelegate
    }

}
