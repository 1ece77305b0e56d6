package ly.img.android.export.muxer

import android.media.MediaCodec
import android.media.MediaExtractor
import android.os.Build
import android.util.Log
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.MediaSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.utils.LoopState
import ly.img.android.pesdk.utils.LoopThread
import ly.img.android.pesdk.utils.SingletonReference

/**
 * Drains encoded audio from the codec into the shared muxer on its own loop thread, or copies
 * samples straight from a source.
 */
internal class AudioEncoder(
        /**
         * Muxer to feed encoded data in.
         */
        private val muxer: MuxerWrapper,
        /**
         * Encoder that will be fed of notified when [start] is called.
         */
        private var codec: MediaCodec,

        /**
         * Time in nanoseconds which should be skip.
         */
        private var startOffset: Long,

        /**
         * Time in nanoseconds where this encoder should end.
         */
        private var endTime: Long,

        /**
         * Source if not null [pullSampleUntil] can be called.
         */
        private val source: MediaSource?
) {
    private companion object {
        /**
         * The key-frame check uses whichever sync flag constant the running platform level
         * provides.
         */
        private val SYNC_SAMPLE_FLAG = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            MediaExtractor.SAMPLE_FLAG_SYNC
        else
            MediaCodec.BUFFER_FLAG_SYNC_FRAME
    }

    private var sampleBuffer: ByteBuffer? = null
    private var endOfStream: Boolean = false
    @Volatile
    private var stopRequested: Boolean = false

    /**
     * Returned by [MediaMuxer.addTrack(MediaFormat)].
     */
    private var trackIndex: Int = -1
    /**
     * Used by encoders.
     */
    private var bufferInfo: MediaCodec.BufferInfo = MediaCodec.BufferInfo()

    /**
     * Output buffers used by encoders.
     */
    private var outputBuffers: OutputBufferCompat = OutputBufferCompat(codec)

    /**
     * Input buffers used by encoders.
     */
    private val inputBufferCompat by lazy { InputBufferCompat(codec) }


    /**
     * Latest presentationTime of the last samples feed into the muxer
     */
    private var lastPts = -1L

    init {
        // Registering here makes the muxer wait for this encoder's track before it starts, so
        // every encoder must be built before any track is added.
        muxer.addEncoder(this)
    }

    /**
     * The thread is created on first access in start and dropped in requestStop.
     */
    private val looper = SingletonReference(initializer = {
        LoopThread("Encoder " + System.nanoTime(), action = ::drainEncoder)
    })


    private fun drainEncoder(loop: LoopState) {
        while (loop.running && !endOfStream) {
            // Until a track exists, output is still dequeued so the format change can arrive.
            // After that, output waits for the muxer, which starts only once every encoder has a
            // track.
            if (muxer.isStarted || trackIndex == -1) {
                // Read before the dequeue: an empty dequeue proves that nothing is pending only if
                // the stop was already requested when it ran.
                val stopping = stopRequested
                val encoderOutputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0)

                when {
                    encoderOutputBufferIndex >= 0 -> {
                        val encoderOutputBuffer = outputBuffers.get(encoderOutputBufferIndex)
                                ?: throw RuntimeException("EncoderOutputBuffer $encoderOutputBufferIndex was null.")
                        // Converts microseconds to nanoseconds, rounded up to the end of that
                        // microsecond. For example, 2000 µs becomes 2_000_999 ns, and
                        // pullSampleUntil divides it back to 2000.
                        lastPts = bufferInfo.presentationTimeUs * 1000 + 999

                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // Codec config data is not written to the muxer
                        } else if (bufferInfo.size != 0) {
                            encoderOutputBuffer.position(bufferInfo.offset)
                            encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size)

                            muxer.writeSampleData(trackIndex, encoderOutputBuffer, bufferInfo)
                        }

                        // Every dequeued buffer must go back to the codec, including config and
                        // empty ones, or the codec runs out of output buffers.
                        codec.releaseOutputBuffer(encoderOutputBufferIndex, false)
                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            endOfStream = true
                        }
                    }
                }

                when (encoderOutputBufferIndex) {
                    MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        // Stops only when nothing is pending, so output queued before the stop
                        // request is still written.
                        if (stopping) {
                            loop.running = false
                        }
                    }
                    MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                        // outputs changed, just do it.
                        outputBuffers.refresh()
                    }
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // output format changed
                        val newFormat = codec.outputFormat
                        // Adding this track may be the one that starts the muxer.
                        trackIndex = muxer.addTrack(this@AudioEncoder, newFormat)
                    }
                    else -> {
                        if (encoderOutputBufferIndex >= 0) {
                        } else {
                            Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: $encoderOutputBufferIndex")
                        }
                    }
                }
            } else {
                // Waits for the muxer to start.
                Thread.sleep(1)
            }
        }
    }


    private fun releaseCodec() {
        codec.stop()
        codec.release()
    }


    /**
     * Signal that this audio encoder should stop and release its codec.
     */
    fun requestStop() {
        // Without a started thread, nothing is released here.
        if (looper.hasValue()) {
            stopRequested = true

            // The codec is released in the release callback, after the thread is told to stop.
            looper.releaseWith({
                it.stopThread(withInterupt = false)
                this@AudioEncoder.releaseCodec()
            })
        }
    }

    /**
     * Feed the muxer with sample data until the given [MediaSource] is at [until].
     */
    @Throws(IllegalStateException::class)
    fun pullSampleUntil(until: Long): Long {
        // With no source there is nothing to copy. A return of 0 means the muxer has not started
        // yet.
        val mediaSource = source ?: return -1

        if (!muxer.isStarted) {
            return 0
        }

        if (endOfStream) {
            return -1
        }
        // The first pull must begin on a sync sample, so non-sync samples are skipped until one
        // arrives.
        val needKeyFrame = sampleBuffer == null
        val sample = sampleBuffer
                ?: mediaSource.createSampleBuffer().also { sampleBuffer = it }
        var newTime: Long

        // With no sample written yet, lastPts is -1, which gives 0.
        val startUs = lastPts / 1000

        do {
            mediaSource.pullNextSampleData(sample, bufferInfo)
            newTime = bufferInfo.presentationTimeUs
        } while ((newTime < startUs && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)
                || (needKeyFrame && (bufferInfo.flags and SYNC_SAMPLE_FLAG) == 0)
        )

        val result = newTime * 1000
        var beforeEnd = false
        // At or past until, or at the source's end, the sample is written flagged as end of stream
        // and -1 is returned.
        if (result < until && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            beforeEnd = true
        } else {
            bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
            endOfStream = true
        }


        try {
            muxer.writeSampleData(trackIndex, sample, bufferInfo)
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }
        // Returns the written sample's time in nanoseconds, or -1 once the stream has ended.
        return if (beforeEnd) result else -1
    }


    /**
     * Feed the encoder with raw data until the given [MediaSource] is at [until].
     */
    @Throws(IllegalStateException::class)
    fun feedUntil(until: Long, sendEndOfStreamIfRequested: Boolean = false) {
        while (feedRawInput(until, sendEndOfStreamIfRequested));
    }

    /**
     * Feed one chunk of raw data, returns true while the source is before [until].
     */
    @Throws(IllegalStateException::class)
    fun feedRawInput(until: Long, sendEndOfStreamIfRequested: Boolean): Boolean {
        if (endOfStream) {
            return false
        }

        // If no input buffer is obtained, this stays at MAX_VALUE, so the `< until` check fails
        // and feeding stops.
        var sampleTimeInNanoseconds = Long.MAX_VALUE

        var feedNeeded = false
        if (source != null) {
            feedNeeded = source.pullNextRawData { bufferInfo, rawData ->
                try {
                    // Waits up to 0.5 s for a free input buffer. Data before the offset is not
                    // queued, so it takes none; its negative time keeps the feeding going.
                    val beforeOffset = bufferInfo.presentationTimeUs < startOffset / 1000
                    if (beforeOffset) sampleTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000 - startOffset
                    val encoderIndex = if (beforeOffset) -1 else codec.dequeueInputBuffer(500000L)
                    if (encoderIndex >= 0) {
                        val buffer = inputBufferCompat[encoderIndex]
                        if (buffer != null) {
                            buffer.clear()
                            buffer.put(rawData)


                            // Shifts the time by startOffset. For example, a 3_000_000 µs sample
                            // with a 1_000_000_000 ns offset is queued at 2_000_000 µs.
                            val presentationTimeUs = bufferInfo.presentationTimeUs - startOffset / 1000
                            sampleTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000 - startOffset

                            // Data before the offset gets a negative time and is not queued.
                            if (presentationTimeUs >= 0) {
                                // endTime is compared against the unshifted source time in
                                // nanoseconds.
                                if (bufferInfo.presentationTimeUs * 1000 >= endTime) {
                                    bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                }

                                codec.queueInputBuffer(
                                        encoderIndex,
                                        0,
                                        rawData.size,
                                        presentationTimeUs,
                                        bufferInfo.flags
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failed chunk loses its audio, so the feeding ends with an error.
                    e.printStackTrace()
                    throw IllegalStateException(e)
                }
            } && sampleTimeInNanoseconds < until

            // When feeding stops, end of input is signalled only if the caller asked for it.
            if (sendEndOfStreamIfRequested && !feedNeeded) {
                queueEndOfStream()
            }
        }
        return feedNeeded
    }

    /**
     * Signal that this encoder will not receive any new valid input.
     */
    fun signalEndOfInput() {
        // After output has ended, end of input is not signalled again.
        if (!endOfStream) {
            queueEndOfStream()
        }
    }

    /**
     * The codec is fed through input buffers, so the end of input is an empty buffer flagged as
     * end of stream.
     */
    private fun queueEndOfStream() {
        try {
            val encoderIndex = codec.dequeueInputBuffer(500000L)
            if (encoderIndex >= 0) {
                codec.queueInputBuffer(encoderIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun start() {
        // The codec must run before the drain thread dequeues from it.
        codec.start()
        looper.value.start()
    }

    fun prepareTrack() {
        try {
            // The track is added only once, from the source format, so source must not be null.
            if (trackIndex < 0) {
                trackIndex = muxer.addTrack(
                        this@AudioEncoder,
                        source!!.format!!
                )
            }
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }
    }
}
