package ly.img.android.export.muxer

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLExt
import android.opengl.GLES20
import android.view.Surface
import java.nio.ByteBuffer
import ly.img.android.gl.programs.GlShapeDrawProgram
import ly.img.android.gl.quad.GlResource
import ly.img.android.gl.quad.GlShape
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.playback.GlTexture

/**
 * Writes the export of [sourceUri] to [outputUri]: frames drawn from textures into an EGL window
 * surface on a MediaCodec encoder, the source's audio re-encoded by an [AudioEncoder], both muxed by
 * a [MuxerWrapper]. With fast trim the samples from [startTime] to [endTime] are copied from the
 * source instead; a WebM export is always encoded.
 *
 * @param orientation rotation in degrees of the source; only copied samples need it, drawn frames
 * are upright.
 * @param startTime trim start in nanoseconds.
 * @param endTime trim end in nanoseconds.
 * @param mediaType mime type of the container, "video/webm" (VP8, Opus) or else MPEG-4 (H.264, AAC).
 * @throws IllegalStateException if the encoder or the track cannot be set up.
 */
internal class VideoEncoder @Throws(IllegalStateException::class) constructor(
    sourceUri: Uri?,
    outputUri: Uri,
    orientation: Int,
    private val exportWidth: Int,
    private val exportHeight: Int,
    private val exportFPS: Int,
    private val startTime: Long,
    private val endTime: Long,
    iFrameInterval: Int,
    mediaType: String,
    bitRate: Int,
    allowFastTrim: Boolean
) {
    private companion object {
        const val WEBM = "video/webm"
        const val AUDIO_BIT_RATE = 128000
        const val TIMEOUT_US = 10000L
        const val EGL_RECORDABLE_ANDROID = 0x3142
    }

    private val muxer = MuxerWrapper(
            outputUri,
            if (mediaType == WEBM) MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
    )
    private val videoSource = sourceUri?.let { VideoSource.create(it) }
    private val audioSource = videoSource?.let { AudioSource.create(it) }?.takeIf { it.hasAudio() }
    // A WebM file holds VP8/VP9 video and Vorbis/Opus audio only: its frames are encoded, never
    // copied from the source, and its audio is Opus.
    private val fastTrimming = allowFastTrim && videoSource?.format != null && mediaType != WEBM
    private val audioMimeType = if (mediaType == WEBM) MediaFormat.MIMETYPE_AUDIO_OPUS else MediaFormat.MIMETYPE_AUDIO_AAC
    private val audioCodec = audioSource?.let { MediaCodec.createEncoderByType(audioMimeType) }
    private val audioEncoder: AudioEncoder?

    private val bufferInfo = MediaCodec.BufferInfo()
    private var videoTrackIndex = -1

    /**
     * Copy state: the time in nanoseconds of the last copied sample per track, -1 once a track is done.
     */
    private var sampleBuffer: ByteBuffer? = null
    private var videoTime = 0L
    private var audioTime = -1L

    /**
     * Encoding state.
     */
    private var videoCodec: MediaCodec? = null
    private var outputBuffers: OutputBufferCompat? = null
    private var inputSurface: Surface? = null
    private var eglDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface = EGL14.EGL_NO_SURFACE
    private val program by lazy { GlShapeDrawProgram() }
    private val shape by lazy { GlShape() }
    private var isStarted = false
    private var frameCount = 0L

    init {
        // Registered first, so the muxer waits for the video track as well as the audio one.
        muxer.addEncoder(this)
        audioSource?.seekTo(startTime / 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        audioEncoder = audioSource?.let { AudioEncoder(muxer, audioCodec!!, startTime, endTime, it) }

        if (fastTrimming) {
            val source = videoSource!!
            source.seekTo(startTime / 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            sampleBuffer = source.createSampleBuffer()
            muxer.setOrientation(orientation)
            videoTrackIndex = muxer.addTrack(this, source.format!!)
            audioEncoder?.prepareTrack()
            if (audioEncoder != null) audioTime = 0
        } else {
            audioSource?.format?.let {
                val format = MediaFormat.createAudioFormat(
                        audioMimeType,
                        it.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        it.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                )
                if (mediaType != WEBM) {
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                }
                format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE)
                audioCodec!!.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            }

            val mimeType = if (mediaType == WEBM) MediaFormat.MIMETYPE_VIDEO_VP8 else MediaFormat.MIMETYPE_VIDEO_AVC
            val format = MediaFormat.createVideoFormat(mimeType, exportWidth, exportHeight)
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, exportFPS)
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval)
            val codec = MediaCodec.createEncoderByType(mimeType)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            videoCodec = codec
            outputBuffers = OutputBufferCompat(codec)
            inputSurface = codec.createInputSurface().also { setupEglSurface(it) }
        }
    }

    /**
     * A window surface on the encoder's input, with a context sharing the textures of the current
     * one.
     */
    private fun setupEglSurface(surface: Surface) {
        val sharedContext = EGL14.eglGetCurrentContext()
        var display = EGL14.eglGetCurrentDisplay()
        if (display == EGL14.EGL_NO_DISPLAY) {
            display = GlResource.initEglDisplay()
        }
        val config = GlResource.chooseEglConfig(display, intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        ))
        val context = GlResource.createEglContext(display, config, sharedContext ?: EGL14.EGL_NO_CONTEXT)
        val windowSurface = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        check(windowSurface != null && windowSurface != EGL14.EGL_NO_SURFACE) { "eglCreateWindowSurface failed" }
        eglDisplay = display
        eglContext = context
        eglSurface = windowSurface
    }

    fun isFastTrimming() = fastTrimming

    /**
     * Copies the next sample of the track that is behind, the audio or the video.
     *
     * @return the time in nanoseconds of the source reached, negative once both tracks are done.
     * @throws IllegalStateException if the muxer does not take a sample.
     */
    @Throws(IllegalStateException::class)
    fun copyNextChunk(): Long {
        val audio = audioEncoder
        if (audio != null && audioTime >= 0 && (videoTime < 0 || audioTime <= videoTime)) {
            audioTime = audio.pullSampleUntil(endTime)
        } else if (videoTime >= 0) {
            videoTime = copyVideoSample()
        }
        return maxOf(videoTime, audioTime)
    }

    private fun copyVideoSample(): Long {
        val sample = sampleBuffer!!
        videoSource!!.pullNextSampleData(sample, bufferInfo)
        val time = bufferInfo.presentationTimeUs * 1000
        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || time >= endTime) {
            return -1
        }
        muxer.writeSampleData(videoTrackIndex, sample, bufferInfo)
        return time
    }

    /**
     * Starts the encoders, once.
     */
    fun startEncoding() {
        if (!isStarted && !fastTrimming) {
            isStarted = true
            videoCodec?.start()
            audioEncoder?.start()
        }
    }

    /**
     * Moves the frames the encoder has finished into the muxer, so it has free buffers while the
     * export waits.
     */
    fun pauseEncoding() {
        drainVideo(false)
    }

    /**
     * Encodes [texture] as the next frame, drawn at the export size.
     */
    fun encodeFrame(texture: GlTexture) {
        startEncoding()
        val presentationTime = frameCount++ * 1_000_000_000L / exportFPS
        // The audio up to this frame goes in first, so its track exists when the video waits for
        // the muxer.
        audioEncoder?.feedUntil(presentationTime)

        val previousDisplay = EGL14.eglGetCurrentDisplay()
        val previousDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        val previousReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        val previousContext = EGL14.eglGetCurrentContext()
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)

        GLES20.glViewport(0, 0, exportWidth, exportHeight)
        shape.enable(program)
        program.setTexture(texture)
        shape.draw()
        shape.disable()
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, presentationTime)
        EGL14.eglSwapBuffers(eglDisplay, eglSurface)

        EGL14.eglMakeCurrent(previousDisplay, previousDrawSurface, previousReadSurface, previousContext)
        drainVideo(false)
    }

    /**
     * Writes the encoded frames to the muxer. With [endOfStream] the input is ended and this waits
     * for the last frame; without, it returns when the encoder has no more ready or the muxer has
     * not started yet.
     */
    private fun drainVideo(endOfStream: Boolean) {
        val codec = videoCodec ?: return
        if (!isStarted) return
        if (endOfStream) codec.signalEndOfInputStream()
        while (true) {
            if (videoTrackIndex >= 0 && !muxer.isStarted) {
                if (!endOfStream) return
                Thread.sleep(1)
                continue
            }
            val index = codec.dequeueOutputBuffer(bufferInfo, if (endOfStream) TIMEOUT_US else 0)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) return
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> videoTrackIndex = muxer.addTrack(this, codec.outputFormat)
                index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> outputBuffers!!.refresh()
                index >= 0 -> {
                    val buffer = outputBuffers!![index]
                    if (buffer != null && bufferInfo.size != 0 && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        buffer.position(bufferInfo.offset)
                        buffer.limit(bufferInfo.offset + bufferInfo.size)
                        muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
                }
            }
        }
    }

    /**
     * Ends the tracks, writes the file and frees the codecs, the EGL surface and the sources.
     */
    fun finishEncoding() {
        if (isStarted) {
            audioEncoder?.feedUntil(endTime - startTime, true)
            drainVideo(true)
            audioEncoder?.requestStop()
        } else {
            audioCodec?.release()
        }
        videoCodec?.let {
            if (isStarted) it.stop()
            it.release()
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            program.releaseGlContext()
            shape.releaseGlContext()
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
            EGL14.eglDestroyContext(eglDisplay, eglContext)
        }
        inputSurface?.release()
        muxer.finish()
        videoSource?.release()
        audioSource?.release()
    }
}
