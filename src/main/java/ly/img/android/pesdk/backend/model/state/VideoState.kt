package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * VideoState handle the video playback and is responsible for all actions around video for UI.
 */
open class VideoState : ImglyState() {

    /**
     * Nanoseconds. A change of this value is reported through PRESENTATION_TIME.
     */
    var presentationTimeInNanoseconds: Long = 0
        set(value) {
            // The event fires only on a real change, so setting the same time twice is silent.
            if (field != value) {
                field = value
                dispatchEvent("VideoState.PRESENTATION_TIME")
            }
        }
    private val loadState: LoadState by lazy {
        getStateModel(LoadState::class.java)
    }
    /**
     * -1 means no duration is known yet. See duration.
     */
    private var cachedDuration = -1L
    private var videoRunning = true

    /**
     * Volatile so that a write from one thread is seen by readers on other threads.
     */
    @Volatile
    var isReady = true
        internal set

    /**
     * The time in nanoseconds to seek to. Unlike the presentation time, a seek is dispatched every
     * time, even for a repeated time.
     */
    var seekRequest: Long = -1
        set(value) {
            field = value
            dispatchEvent("VideoState.REQUEST_SEEK")
        }

    /**
     * True while the playback is held, e.g. during a seek.
     */
    @Volatile
    var playbackSuspended = false

    val isVideoRunning get() = videoRunning

    protected fun resetPresentationTime() {
        presentationTimeInNanoseconds = 0
    }


    /**
     * Call this method to set the state view to loaded/ready or not.
     */
    fun setReady(ready: Boolean) {
        isReady = ready
    }


    open fun onSeekStart() {
        dispatchEvent("VideoState.SEEK_START")
    }


    open fun onVideoStart() {
        videoRunning = true
        dispatchEvent("VideoState.VIDEO_START")
    }


    open fun onSeekStop() {
        dispatchEvent("VideoState.SEEK_STOP")
    }


    open fun onVideoStop() {
        videoRunning = false
        dispatchEvent("VideoState.VIDEO_STOP")
    }


    open fun requestNextFrame() {
        dispatchEvent("VideoState.REQUEST_NEXT_FRAME")
    }


    /**
     * Get the video duration in microseconds
     *
     * @return the duration in microseconds or -1
     */
    val duration: Long
        get() {
            // A source that appears later is still picked up. Once a duration is cached it is
            // never refreshed.
            if (cachedDuration == -1L) {
                loadState.videoSource?.let {
                    cachedDuration = it.durationInMicroseconds
                }
            }
            return cachedDuration
        }


    /**
     * The current presentation time in nanoseconds.
     */
    val presentationTime: Long
        get() = presentationTimeInNanoseconds
}
