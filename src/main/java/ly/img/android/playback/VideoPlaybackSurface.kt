/*
 * Plays a VideoSource into this surface's texture, and its audio where present, on two worker
 * threads paced by a playback clock. The public setters publish a fresh DecoderState copy under
 * the object's monitor. On each pass the video thread reads that state, performs any pending seek
 * on both sources, feeds and drains the MediaCodec until one frame is rendered, waits until that
 * frame is due, and at end of stream rewinds to the start offset. The audio thread keeps filling
 * the audio track while decoding runs, and sourceLock keeps its fills apart from seeks, pauses and
 * plays. stop and waitForFrame switch to unpaced decoding, in which each waitForFrame call lets
 * one frame at or past the stop time through.
 */
package ly.img.android.playback

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.os.Build
import android.util.Log
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import ly.img.android.extras.DimensionUtils
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.utils.LoopState
import ly.img.android.pesdk.utils.LoopThread
import ly.img.android.result.pool.Nestable
import ly.img.android.result.pool.ObjectPool

/**
 * The 1×1 default size is replaced by the video's size once the decoder thread starts.
 */
open class VideoPlaybackSurface(
    width: Int = 1,
    height: Int = 1
) : TextureSurface(width, height), SurfaceTexture.OnFrameAvailableListener {

    /**
     * Invoked from onFrameAvailable whenever the SurfaceTexture receives a new frame; null means
     * no callback.
     */
    private var frameCallback: (() -> Unit)? = null

    /**
     * Whether audio playback is on; the audio loop exits once it turns false, and startAudioThread
     * starts a thread only when it turns on.
     */
    private var playAudio = false

    /**
     * True while the video loop decodes. It goes false at end of stream or past the end limit and
     * back to true after the rewind, and stopDecoders clears it to end the loop.
     */
    @Volatile
    private var running = false
    private var videoThread: LoopThread? = null
    private var audioThread: LoopThread? = null

    private var decodeCounter = 0

    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null

    /**
     * Fair lock guarding the sources during audio fills, seeks, pause and play. Being fair, it
     * goes to the longest-waiting thread, so the audio loop, which retakes it at once, cannot shut
     * out the video thread's seeks.
     */
    private val sourceLock = ReentrantLock(true)
    /**
     * Held only around fillAudioTrackBuffer.
     */
    private val audioLock = ReentrantLock(true)
    /**
     * Set by the video thread when it handles a frame with rendering off, or when that mode yields
     * no frame; waitForFrame clears it and polls it.
     */
    private val renderReady = AtomicBoolean(false)
    /**
     * With rendering off, a frame at or after seekTime is due only when this flag is taken; stop
     * and waitForFrame set it, so each setting lets one such frame through.
     */
    private val seekPending = AtomicBoolean(false)

    /**
     * The published settings; volatile, so the decoder thread sees each replacement even where it
     * reads outside the monitor, as in the frame wait loop.
     */
    @Volatile
    private var decoderState = DecoderState()

    private val videoTask = VideoDecodeTask()
    private val audioTask = AudioDecodeTask()

    /**
     * One-shot requests set by startPlayback and consumed by the video thread at the end of its
     * next pass, where the sources are paused or played under sourceLock.
     */
    private val pauseRequested = AtomicBoolean(false)
    private val playRequested = AtomicBoolean(false)

    /**
     * Holds all playback settings shared between the setters and the decoder thread. It is
     * replaced as a whole, via obtainCopy, rather than changed in place; the setters copy and
     * publish it under this surface's lock, under which the decoder thread also takes its seek.
     */
    class DecoderState : Nestable {

        companion object {
            val pool = DecoderStatePool()
        }

        // When true, end of stream rewinds to seekPosition and decoding goes on, instead of the
        // video loop ending.
        var isActive : Boolean = true
        var isPausedState : Boolean = false
        var isStepPending : Boolean = false
        var isRenderFramesEnabled : Boolean = true
        // Pending seek target in nanoseconds, with -1 meaning none; the video thread consumes it
        // by setting it back to -1 unless isStepPending is set.
        var presentationTime : Long = -1
        // Milliseconds the video thread sleeps per pass while it is not decoding.
        var frameDuration : Long = 30
        // Used only while rendering is off: frames earlier than this time, in nanoseconds, are due
        // at once.
        var seekTime : Long = 0
        // Set by pause and flushDecoder. Decoding then halts except for a pending seek or step,
        // the playback clock stands at positionTime, and audio fills stop.
        var isFrameSkipped : Boolean = false
        // Start offset in nanoseconds: frames before it are released without rendering, and end of
        // stream rewinds to it.
        var seekPosition : Long = 0
        // End limit in nanoseconds, passed as microseconds to limitEndTime.
        var lastFrameTime : Long = 0
        // Latest position in nanoseconds, read by currentPosition.
        var positionTime : Long = 0

        private var parent: Nestable? = null

        class DecoderStatePool : ObjectPool<DecoderState>(5, { DecoderState() }) {
            // Hands out a pooled or new instance that holds every setting of the given state.
            fun obtainCopy(decoderState: DecoderState): DecoderState {
                val acquire : DecoderState = this.acquireOrCreate()
                acquire.copyFrom(decoderState)
                return acquire
            }
        }

        // Copies all eleven settings; a field added to the class must be added here too, or every
        // published copy resets it to its default.
        fun copyFrom(decoderState: DecoderState) {
            this.isActive = decoderState.isActive
            this.isPausedState = decoderState.isPausedState
            this.isStepPending = decoderState.isStepPending
            this.isRenderFramesEnabled = decoderState.isRenderFramesEnabled
            this.presentationTime = decoderState.presentationTime
            this.frameDuration = decoderState.frameDuration
            this.seekTime = decoderState.seekTime
            this.isFrameSkipped = decoderState.isFrameSkipped
            this.seekPosition = decoderState.seekPosition
            this.lastFrameTime = decoderState.lastFrameTime
            this.positionTime = decoderState.positionTime
        }

        // Returns this instance to the shared pool, which may hand it out again from obtainCopy.
        override fun recycle() {
            pool.release(this)
        }

        override var next: Nestable?
            get() = this.parent
            set(parent) {
                this.parent = parent
            }

    }

    /**
     * Runs from the video thread's uncaught-exception handler. It switches the source to another
     * decoder and calls startVideoThread, which starts a thread only if the current one is no
     * longer alive.
     */
    private fun swapBrokenVideoDecoder() {
        this.videoSource?.swapBrokenDecoder()
        this.startVideoThread()
    }

    /**
     * Clock that frames are paced against, in nanoseconds. While paused it stands at positionTime,
     * and with audio on it follows the audio track's play time, so video keeps to the sound.
     * Otherwise it is wall time since startNanos: after a seek to 2 s, startNanos lies 2 s back,
     * so the clock reads 2_000_000_000.
     */
    private val playbackTimeNanos: Long
        get() {
            val audioSource = audioSource
            return if (decoderState.isFrameSkipped) {
                decoderState.positionTime
            } else if (playAudio && audioSource != null) {
                audioSource.getPlayTimeInNanoseconds()
            } else {
                System.nanoTime() - startNanos
            }
        }

    private val isAudioThreadAlive: Boolean
        get() = audioThread != null && audioThread!!.isAlive

    private val isVideoThreadAlive: Boolean
        get() = videoThread != null && videoThread!!.isAlive

    /**
     * Starts an audio thread only when audio turns on from off and no audio thread is alive. The
     * flag is stored in every case, and turning it off ends a running audio loop.
     */
    private fun startAudioThread(playAudio: Boolean) {
        if (playAudio && !this.playAudio && !this.isAudioThreadAlive) {
            val audioThread = LoopThread("audio decoder", audioTask)
            audioThread.start()
            this.audioThread = audioThread
        }
        this.playAudio = playAudio
    }

    /**
     * Does nothing while a video thread is alive. Otherwise it starts one with a handler that logs
     * a decoding crash and swaps the decoder, and also starts the audio thread when audio is on
     * but that thread is dead.
     */
    private fun startVideoThread() {
        if (!this.isVideoThreadAlive) {
            val videoThread = LoopThread("video decoder", videoTask)
            videoThread.setUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
                override fun uncaughtException(t: Thread, e: Throwable) {
                    Log.e("PESDK-Video-Decoder", "Video thread crashed, retry decoding with other decoder", e)
                    swapBrokenVideoDecoder()
                }
            })

            videoThread.start()
            this.videoThread = videoThread
            if (this.playAudio && !isAudioThreadAlive) {
                val audioThread = LoopThread("audio decoder", audioTask)
                audioThread.start()
                this.audioThread = audioThread
            }
        }
    }

    private inner class AudioDecodeTask : (LoopState) -> Unit {
        override fun invoke(threadCycleInterface: LoopState) {
            this.fillAudio(threadCycleInterface)
        }

        /**
         * Spins while its cycle and audio are on. It fills the track buffer only when playback is
         * not paused and both the video loop and the audio decoder run; with no source set it
         * returns at once.
         */
        private fun fillAudio(threadCycleInterface: LoopState) {
            val audioSource = audioSource
            if (audioSource == null) {
                return
            }
            while (threadCycleInterface.running && playAudio) {
                // Taken on every pass, so the video thread's seeks and pause or play calls never
                // overlap a fill.
                sourceLock.lock()
                try {
                    if (!decoderState.isFrameSkipped) {
                        if (running && audioSource.isDecoderRunning) {
                            audioLock.lock()
                            try {
                                audioSource.fillAudioTrackBuffer()
                            } finally {
                                audioLock.unlock()
                            }

                        }
                    }
                } finally {
                    sourceLock.unlock()
                }
            }
        }
    }

    private inner class VideoDecodeTask : (LoopState) -> Unit {
        override fun invoke(threadCycleInterface: LoopState) {
            this.decodeVideo(threadCycleInterface)
        }

        private fun decodeVideo(threadCycleInterface: LoopState) {
            val source = videoSource
            if (source == null) {
                return
            }
            // Sizes the texture to the video before the output surface is created.
            setTextureSize(source.getWidth(), source.getHeight())

            var surface: Surface? = null
            // createSurface can return null; it is retried every millisecond until it succeeds or
            // the cycle stops.
            while (threadCycleInterface.running && surface == null) {
                surface = createSurface()
                if (surface == null) {
                    Thread.sleep(1)
                }
            }
            if (surface == null) {
                return
            }
            source.setSurface(surface)

            // The playback clock starts at zero when decoding starts.
            running = true
            startNanos = System.nanoTime()

            while (threadCycleInterface.running && running) {
                if (!running) {
                    return
                }
                var skip = false
                val localDecoderState: DecoderState
                var presentationTime: Long
                // Runs under the same monitor as the setters, so no setter can copy the state
                // between reading the seek and clearing it; each seek is acted on once and is not
                // lost.
                synchronized(this@VideoPlaybackSurface) {
                    localDecoderState = decoderState
                    presentationTime = localDecoderState.presentationTime

                    if (!localDecoderState.isStepPending) {
                        // Clears the seek in the published object itself, so later copies carry
                        // -1; with a step pending the seek is left in place.
                        localDecoderState.presentationTime = -1
                    }
                }

                // With rendering off (after stop) and playback not paused, this pass ends the loop
                // if it yields no frame.
                if (!localDecoderState.isRenderFramesEnabled && !localDecoderState.isFrameSkipped) {
                    skip = true
                }

                // Seeks both sources, converting nanoseconds to microseconds: a seek to
                // 2_000_000_000 ns asks for 2_000_000 µs.
                if (presentationTime >= 0) {
                    localDecoderState.positionTime = presentationTime
                    // The clock restarts at the seek's time, as it does when playback loops.
                    startNanos = System.nanoTime() - presentationTime
                    sourceLock.lock()
                    try {
                        source.seekTo(presentationTime / 1000, 0)
                        var lastAudio = audioSource
                        if (lastAudio != null) {
                            lastAudio.seekTo(presentationTime / 1000, 0)
                        }
                    } finally {
                        sourceLock.unlock()
                    }
                }


                // Decodes only when the decoder runs and playback is not paused, unless a step or
                // seek is pending, so a seek while paused still decodes one frame. Otherwise the
                // pass sleeps frameDuration milliseconds.
                if (source.isDecoderRunning && (!localDecoderState.isFrameSkipped || localDecoderState.isStepPending || presentationTime >= 0)) {
                    // since is the lower bound for rendering: the start offset normally, the seek
                    // target when paused or stepping. For example, a seekPosition of 1_500_000_000
                    // ns gives since 1_500_000 µs, and a frame at 1_400_000 µs is released without
                    // being shown.
                    var since = localDecoderState.seekPosition
                    if (localDecoderState.isFrameSkipped || localDecoderState.isStepPending) {
                        since = presentationTime
                    }
                    since /= 1000

                    // The end limit, dropped to 0 when paused or stepping.
                    var endTime = localDecoderState.lastFrameTime

                    if (localDecoderState.isFrameSkipped || localDecoderState.isStepPending) {
                        endTime = 0
                    }
                    endTime /= 1000

                    ++decodeCounter
                    //----------------------------------------------------------------------------//

                    var videoDecoder_output_available = true
                    var decodedTime: Long = -1

                    if (source.isDecoderRunning) {
                        var currentDecoder = source.currentDecoder

                        // A decoder is created on first use; this needs the surface set above.
                        if (currentDecoder == null) {
                            val surface_ = source.surface
                            if (surface_ == null) {
                                throw RuntimeException("you need to setSurface first")
                            }
                            currentDecoder = source.initDecoder(surface_)
                        }

                        var doFrame = false

                        // Feeds input and drains output until a frame was rendered;
                        // stops as unavailable when input or output runs out.
                        while (true) {
                            if (!doFrame && (source.inputAvailable || source.outputAvailable)) {
                                // Once the input has ended, the decoder's held frames are still
                                // drained up to its end of stream.
                                source.inputAvailable = source.inputAvailable && source.queueInput(currentDecoder) != 0

                                if (source.outputAvailable) {
                                    // dequeueOutputBuffer waits at most 1000 µs. A negative index
                                    // (no buffer yet, or a format or buffer change) keeps output
                                    // marked available, and the loop goes on.
                                    val time = DimensionUtils.limitEndTime(endTime, source.getDurationInMicroseconds())
                                    val videoDecoder_output_buffer_index = currentDecoder.dequeueOutputBuffer(source.bufferInfo, 1000)

                                    if (videoDecoder_output_buffer_index >= 0) {
                                        source.setLastFramePresentationTimeInMicroseconds(source.bufferInfo.presentationTimeUs)
                                        // notBeforeStart is true when the frame is not earlier than
                                        // since; notAfterEnd is true when it is not later than the
                                        // end limit. A frame is rendered only when both hold and
                                        // the buffer is not empty.
                                        val notBeforeStart = !(since >= 0 && source.bufferInfo.presentationTimeUs < since)
                                        val notAfterEnd = !(time > 0 && source.bufferInfo.presentationTimeUs > time)
                                        val render = source.bufferInfo.size != 0 && notBeforeStart && notAfterEnd

                                        // On API 26 and later a partial frame is still released
                                        // with render, but it does not count as this pass's frame.
                                        val skipRender = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && source.bufferInfo.flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME != 0
                                        // With render true the buffer is sent to the surface; with
                                        // false it is dropped.
                                        currentDecoder.releaseOutputBuffer(videoDecoder_output_buffer_index, render)

                                        if (render && !skipRender) {
                                            val bufferInfo = source.bufferInfo

                                            // isPausedState, which isPaused reports, is taken from
                                            // this frame's key-frame flag on API 21 and later.
                                            localDecoderState.isPausedState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0

                                            if (localDecoderState.positionTime == bufferInfo.presentationTimeUs) {
                                                Log.i("IMGLY", "Decoding same frame as before")
                                            }
                                            // Converts microseconds to nanoseconds, the unit of
                                            // the playback clock.
                                            decodedTime = bufferInfo.presentationTimeUs * 1000
                                            doFrame = true
                                        }

                                        // Output ends at end of stream or past the end limit,
                                        // which makes the loop below rewind or end.
                                        source.outputAvailable = (source.bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) && notAfterEnd
                                    } else {
                                        source.outputAvailable = true
                                    }
                                    if (!doFrame && source.outputAvailable) {
                                        continue
                                    }
                                    videoDecoder_output_available = source.outputAvailable
                                    break
                                }
                            }
                            // This is reached when output has run out.
                            videoDecoder_output_available = false
                            break
                        }
                    }

                    //----------------------------------------------------------------------------//

                    running = videoDecoder_output_available

                    // Rendering is off and no frame came out, so the stop-mode decode is finished:
                    // the loop ends and waitForFrame is released.
                    if (skip && decodedTime < 0) {
                        running = false
                        renderReady.set(true)
                        return
                    }
                    updateTexture()

                    // frameDue stays true unless the cycle stopped while waiting; only then is
                    // positionTime left unchanged.
                    var frameDue = true
                    if (!localDecoderState.isFrameSkipped && !localDecoderState.isStepPending) {
                        // This busy-waits without sleeping until the playback clock reaches the
                        // frame time, the published state pauses (its clock then stands still),
                        // or the cycle is stopped.
                        do {
                            if (!threadCycleInterface.running) {
                                frameDue = false
                                break
                            }
                        } while (!isFrameDue(localDecoderState, decodedTime) && !decoderState.isFrameSkipped)
                    }
                    if (frameDue) {
                        localDecoderState.positionTime = decodedTime
                    }

                    // With rendering off, each decoded frame releases waitForFrame.
                    if (!localDecoderState.isRenderFramesEnabled) {
                        renderReady.set(true)
                    } else if (localDecoderState.isActive) {
                        // Output ended while active: both sources and the clock rewind to the
                        // start offset and decoding resumes, so playback loops. For example, a
                        // seekPosition of 1_000_000_000 makes the clock read 1 s at once.
                        if (!running) {
                            startNanos = System.nanoTime() - localDecoderState.seekPosition
                            localDecoderState.positionTime = localDecoderState.seekPosition
                            sourceLock.lock()
                            try {
                                source.seekTo(localDecoderState.seekPosition / 1000, 0)
                                var lastAudio = audioSource
                                if (lastAudio != null) {
                                    lastAudio.seekTo(localDecoderState.seekPosition / 1000, 0)
                                }
                            } finally {
                                sourceLock.unlock()
                            }
                            running = true
                        }
                    }
                } else {
                    // Not decoding, either because playback is paused with no pending seek or
                    // because the decoder stopped. The pass sleeps 30 ms after play or 1000 ms
                    // after flushDecoder.
                    Thread.sleep(localDecoderState.frameDuration)
                }

                // Each request is taken atomically and runs once; a request set again meanwhile
                // waits for the next pass.
                if (pauseRequested.compareAndSet(true, false)) {
                    sourceLock.lock()
                    try {
                        source.pause()
                        var lastAudio = audioSource
                        if (lastAudio != null) {
                            lastAudio.pause()
                        }
                    } finally {
                        sourceLock.unlock()
                    }
                }

                if (playRequested.compareAndSet(true, false)) {
                    sourceLock.lock()
                    try {
                        source.play()
                        var lastAudio = audioSource
                        if (lastAudio != null) {
                            lastAudio.play()
                        }
                    } finally {
                        sourceLock.unlock()
                    }
                }
            }

            // When the video loop ends, the audio loop is told to stop as well.
            var audioThread = audioThread

            if (audioThread != null) {
                audioThread.running = false
            }
        }
    }


    /**
     * Paused or stepping: due at once. With rendering on, a frame is due when the playback clock
     * reaches its time. With rendering off, frames before seekTime are due at once (seekTime 5 s
     * passes a frame at 4.9 s), and later frames wait until seekPending is set and then consume
     * it.
     */
    private fun isFrameDue(
            decoderState: DecoderState,
            decodedTime: Long
    ): Boolean {
        if (decoderState.isFrameSkipped || decoderState.isStepPending) {
            return true
        }
        return if (decoderState.isRenderFramesEnabled) {
            playbackTimeNanos >= decodedTime
        } else {
            decodedTime < decoderState.seekTime || seekPending.compareAndSet(true, false)
        }
    }

    /**
     * Position in nanoseconds of the last frame shown, seek or rewind.
     */
    val currentPosition: Long
        get() = decoderState.positionTime

    /**
     * Origin of the wall clock used when no audio paces playback; seeks and rewinds move it back
     * by the target time.
     */
    private var startNanos = System.nanoTime()

    val isPaused: Boolean
        get() = decoderState.isPausedState

    /**
     * Queues a pause of both sources when playAudio is false, or a play when it is true. It then
     * starts the video thread if needed and publishes startTime, in nanoseconds, as a seek.
     */
    @Synchronized
    open fun startPlayback(startTime: Long, playAudio: Boolean) {
        pauseRequested.set(!playAudio)
        playRequested.set(playAudio)
        startVideoThread()
        val state = DecoderState.pool.obtainCopy(decoderState)
        state.presentationTime = startTime
        decoderState = state
    }

    /**
     * Releases and clears both sources without stopping the worker threads.
     */
    open fun releaseSources() {
        if (audioSource != null) {
            audioSource!!.release()
        }
        audioSource = null
        if (videoSource != null) {
            videoSource!!.release()
        }
        videoSource = null

    }

    /**
     * Unpauses and sets the idle sleep back to 30 ms. The copy is complete before the volatile
     * write publishes it, so the decoder thread never sees a half-applied setter change.
     */
    @Synchronized
    open fun play() {
        val state = DecoderState.pool.obtainCopy(decoderState)
        state.frameDuration = 30
        state.isFrameSkipped = false
        decoderState = state
    }

    /**
     * Freezes the clock and halts decoding. The sources themselves are not paused, and audio fills
     * stop through the same flag.
     */
    @Synchronized
    open fun pause() {
        val state = DecoderState.pool.obtainCopy(decoderState)
        state.isFrameSkipped = true
        decoderState = state
    }

    /**
     * Publishes a seek in nanoseconds; the video thread performs it on its next pass, even while
     * paused.
     */
    @Synchronized
    open fun seekTo(timeNanos: Long) {
        val state = DecoderState.pool.obtainCopy(decoderState)
        state.presentationTime = timeNanos
        decoderState = state
    }

    /**
     * End limit in nanoseconds, passed through limitEndTime. Frames past the resulting limit end
     * output, which then rewinds to the start offset while active.
     */
    @Synchronized
    fun setEndTime(endTime: Long) {
        val state = DecoderState.pool.obtainCopy(decoderState)
        state.lastFrameTime = endTime
        decoderState = state
    }

    /**
     * Sets the position where the video starts.
     *
     * @param startOffset the time where the video will start
     */
    @Synchronized
    fun setStartTime(startOffset: Long) {
        // The offset is in nanoseconds: it bounds which frames render and is where end of stream
        // rewinds to.
        val state = DecoderState.pool.obtainCopy(decoderState)
        state.seekPosition = startOffset

        decoderState = state
    }

    fun setFrameCallback(frameCallback: (() -> Unit)?) {
        this.frameCallback = frameCallback
    }

    /**
     * Called when a new texture image is available.
     *
     * @param surfaceTexture The SurfaceTexture with a new buffer
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        frameCallback?.invoke()
    }

    /**
     * Detaches the frame listener first so no callback fires during teardown, stops both threads,
     * then releases the sources before the texture itself.
     */
    override fun onRelease() {
        val surfaceTexture = surfaceTexture
        surfaceTexture?.setOnFrameAvailableListener(null)
        if (audioThread != null) {
            audioThread!!.running = false
        }
        audioThread = null
        if (videoThread != null) {
            videoThread!!.running = false
        }
        videoThread = null
        if (videoSource != null) {
            videoSource!!.release()
        }
        if (audioSource != null) {
            audioSource!!.release()
        }
        videoSource = null
        audioSource = null
        super.onRelease()
    }

    /**
     * Stops and releases the current sources before installing the new one. An audio source is
     * kept only if it has audio; if creating it throws, video plays without sound. The video
     * thread starts here only when the texture is attached, and otherwise from onTextureCreated.
     */
    open fun setVideoSource(videoSource: VideoSource, playAudio: Boolean) {
        stopDecoders()
        this.videoSource = videoSource
        var audioSourceWithAudio: AudioSource? = null
        try {
            val audioSource = AudioSource.create(videoSource)
            audioSource.setPlayAsOutput(playAudio)
            startAudioThread(playAudio && audioSource.hasAudio())
            if (audioSource.hasAudio()) {
                audioSourceWithAudio = audioSource
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.audioSource = audioSourceWithAudio

        if (isAttached) {
            startVideoThread()
        }
    }

    /**
     * Switches to unpaced decoding towards seekTo: rendering off, seek and position set, audio
     * off, and seekPending set so the first frame at or after seekTo is due. Each later frame
     * needs a waitForFrame call.
     */
    @Synchronized
    open fun stop(seekTo: Long) {
        val state = DecoderState.pool.obtainCopy(decoderState)
        state.seekTime = seekTo
        state.isRenderFramesEnabled = false
        state.presentationTime = seekTo
        state.positionTime = seekTo
        state.isFrameSkipped = false
        decoderState = state
        startAudioThread(false)
        if (audioSource != null) {
            audioSource!!.setPlayAsOutput(false)
        }
        seekPending.set(true)
    }

    /**
     * Clears the step and pause flags and resets the idle sleep to 30 ms.
     */
    @Synchronized
    open fun renderNextFrame() {
        val state = DecoderState.pool.obtainCopy(decoderState)
        state.frameDuration = 30
        state.isStepPending = false
        state.isFrameSkipped = false
        decoderState = state
    }

    /**
     * The video thread needs the texture, so it starts here when a source was set earlier and the
     * API level is 16 or above. This surface then receives the texture's frame notifications.
     */
    override fun onTextureCreated(textureId: Int) {
        super.onTextureCreated(textureId)
        if (videoSource != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startVideoThread()
        }
        val surfaceTexture = surfaceTexture
        surfaceTexture?.setOnFrameAvailableListener(this)
    }

    /**
     * Pauses like pause, but sets the idle sleep to 1000 ms.
     */
    @Synchronized
    open fun flushDecoder() {
        val state = DecoderState.pool.obtainCopy(decoderState)
        state.frameDuration = 1000
        state.isFrameSkipped = true
        decoderState = state
    }

    /**
     * Clearing running under sourceLock lets an audio fill in progress finish first. The sources
     * are released but stay in their fields.
     */
    open fun stopDecoders() {
        sourceLock.lock()
        try {
            running = false
        } finally {
            sourceLock.unlock()
        }
        if (videoThread != null) {
            videoThread!!.running = false
        }
        if (audioThread != null) {
            audioThread!!.running = false
        }
        videoSource?.release()
        audioSource?.release()
    }

    /**
     * Acts only while decoding: it clears renderReady and sets seekPending to release one frame,
     * then polls every millisecond until the decoder thread sets renderReady. It returns whether
     * decoding goes on, which is false once the stop-mode decode runs out of frames.
     */
    open fun waitForFrame(): Boolean {
        if (running) {
            renderReady.set(false)
            seekPending.set(true)

            while (!renderReady.get()) {
                Thread.sleep(1)
            }
        }
        return running
    }
}
