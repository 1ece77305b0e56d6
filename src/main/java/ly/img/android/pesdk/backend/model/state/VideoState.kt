package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * VideoState handle the video playback and is responsible for all actions around video for UI.
 */
open class VideoState : ImglyState() {

    /**
     * Microseconds. A change of this value is reported through PRESENTATION_TIME.
     */
    private var presentationTime: Long = 0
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

    private var seekRequest: Long = -1

    fun setPlaybackSuspended(suspended: Boolean) {}

    val isVideoRunning get() = videoRunning

    fun getSeekRequest() = seekRequest


    protected fun resetPresentationTime() {
        setPresentationTime(0)
    }


    /**
     * Call this method to set the state view to loaded/ready or not.
     */
    fun setReady(ready: Boolean) {
        isReady = ready
    }


    /**
     * This methode sets the playback presentation time.
     *
     * @param presentationTimeInUs presentation time to set
     */
    fun setPresentationTime(presentationTimeInUs: Long) {
        // The event fires only on a real change, so setting the same time twice is silent.
        if (presentationTime != presentationTimeInUs) {
            presentationTime = presentationTimeInUs
            dispatchEvent("VideoState.PRESENTATION_TIME")
        }
    }


    /**
     * Use this method to seek the video. The seekTime will be dispatch to the state.
     *
     * @param seekTime The time to be seeked
     */
    fun setSeekRequest(seekTime: Long) {
        // Unlike the presentation time, a seek is dispatched every time, even for a repeated time.
        seekRequest = seekTime
        dispatchEvent("VideoState.REQUEST_SEEK")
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


    open fun onRequestNextFrame() {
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
     * Get the current presentation time.
     *
     * @return the current presentation time
     */
    fun getPresentationTime() = presentationTime
}
