package ly.img.android.playback

import android.opengl.GLES20
import ly.img.android.gl.programs.GlShapeDrawExternalProgram
import ly.img.android.gl.programs.GlShapeDrawProgram
import ly.img.android.gl.quad.GlResource
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.constant.DrawableStateSet
import ly.img.android.result.pool.MultiRect

/**
 * Renders any region of the source, an image or the current frame of a video, into a texture.
 * Runs on the GL thread.
 */
class SourceRenderer : GlResource() {

  /**
   * Called when the source has new content to render.
   */
  var callback: (() -> Unit)? = null

  private var imageSource: ImageSource? = null
  private var videoSource: VideoSource? = null

  private val imageTexture by Delegate { GlImageTexture().also { it.setFilter(GLES20.GL_LINEAR) } }
  private val shape by Delegate { GlRect() }
  private val videoShape by Delegate { GlRect() }
  private val program by Delegate { GlShapeDrawProgram() }
  private val videoProgram by Delegate { GlShapeDrawExternalProgram() }

  /**
   * Decodes the video into its external texture; created with the first video source.
   */
  private var videoSurface: VideoPlaybackSurface? = null

  /**
   * The width the image is decoded at in [imageTexture], 0 while nothing is uploaded.
   */
  private var uploadedWidth = 0

  private var videoPlaying = false
  private var videoStartTime = 0L
  private var videoEndTime = -1L
  private var videoPosition = 0L
  private var isVideoExport = false

  /**
   * In an export: true once a frame came, false again once the range has no frame left.
   */
  private var hasVideoFrame = false
  private var videoEnded = false

  fun hasSource() = imageSource != null || videoSource != null

  fun setImageSource(source: ImageSource, isExport: Boolean) {
    imageSource = source
    videoSource = null
    uploadedWidth = 0
    callback?.invoke()
  }

  fun setVideoSource(source: VideoSource, isExport: Boolean) {
    videoSource = source
    imageSource = null
    isVideoExport = isExport
    val surface = videoSurface ?: VideoPlaybackSurface().also {
      it.setFrameCallback { callback?.invoke() }
      videoSurface = it
    }
    surface.setVideoSource(source, !isExport)
    surface.setStartTime(videoStartTime)
    surface.setEndTime(videoEndTime)
    // An export steps through the frames one by one, from the position on.
    if (isExport) {
      surface.stop(videoPosition)
      surface.seekTo(videoPosition)
    } else if (videoPlaying) {
      playFrom(videoPosition)
    } else {
      surface.flushDecoder()
      surface.seekTo(videoPosition)
    }
    callback?.invoke()
  }

  /**
   * Renders [region], in source pixels, into [target] at the size of [target].
   *
   * @param isExport true to render exactly the current frame of a video
   * @return false if the source can not render yet
   */
  fun renderChunk(region: MultiRect, target: GlFrameBufferTexture, isExport: Boolean): Boolean {
    videoSurface?.let { surface ->
      val video = videoSource ?: return false
      if (region.width() <= 0f || region.height() <= 0f) return false
      // Reading the handle creates the texture, whose surface the decoder thread waits for.
      surface.handle
      if (isExport && !isVideoExport) {
        // An export from the stage steps through the range from its start.
        isVideoExport = true
        seekVideoFrame(videoStartTime)
      }
      if (isExport) {
        val hasFrame = surface.waitForFrame()
        videoEnded = hasVideoFrame && !hasFrame
        hasVideoFrame = hasVideoFrame || hasFrame
        if (!hasFrame) return false
      }
      videoShape.setTextureShape(region, textureWidth = video.getWidth(), textureHeight = video.getHeight())
      target.bind(true)
      videoShape.enable(videoProgram)
      videoProgram.setTexture(surface)
      videoShape.draw()
      videoShape.disable()
      target.unbind()
      return true
    }
    val source = imageSource ?: return false
    val size = source.size
    if (size.isEmpty() || region.width() <= 0f || region.height() <= 0f) return false

    // Decodes the image at the resolution the target needs of it, at most its own size.
    val neededWidth = Math.min(size.width, Math.ceil(size.width * target.width / region.width().toDouble()).toInt())
    if (uploadedWidth < neededWidth) {
      val neededHeight = Math.ceil(size.height * neededWidth / size.width.toDouble()).toInt()
      val bitmap = source.getBitmap(neededWidth, neededHeight, true, null as DrawableStateSet?) ?: return false
      imageTexture.setBitmap(bitmap)
      bitmap.recycle()
      uploadedWidth = neededWidth
    }

    shape.setTextureShape(region, textureWidth = size.width, textureHeight = size.height)
    target.bind(true)
    shape.enable(program)
    program.setTexture(imageTexture)
    shape.draw()
    shape.disable()
    target.unbind()
    return true
  }

  /**
   * Limits the playback to [startTime] .. [endTime] in nanoseconds; an [endTime] of 0 or less
   * means the end of the video.
   */
  fun setVideoRange(startTime: Long, endTime: Long) {
    videoStartTime = startTime
    videoEndTime = endTime
    videoSurface?.setStartTime(startTime)
    videoSurface?.setEndTime(endTime)
  }

  /**
   * Moves the video to [time] in nanoseconds and keeps it paused if [suspended].
   */
  fun seekVideo(time: Long, suspended: Boolean) {
    if (suspended) pauseVideo() else playFrom(time)
    setVideoPosition(time)
  }

  /**
   * Moves the video to the frame at [time] in nanoseconds; an export renders exactly the frames
   * from there on.
   */
  fun seekVideoFrame(time: Long) {
    videoPosition = time
    hasVideoFrame = false
    videoEnded = false
    if (isVideoExport) videoSurface?.stop(time) else setVideoPosition(time)
  }

  fun setVideoPosition(time: Long) {
    videoPosition = time
    videoSurface?.seekTo(time)
  }

  fun startVideo() {
    videoPosition = videoStartTime
    playFrom(videoStartTime)
  }

  fun resumeVideo() = playFrom(videoPresentationTime)

  fun playVideo() = resumeVideo()

  private fun playFrom(time: Long) {
    videoPlaying = true
    val surface = videoSurface ?: return
    surface.startPlayback(time, true)
    surface.renderNextFrame()
  }

  fun pauseVideo() {
    videoPlaying = false
    val surface = videoSurface ?: return
    videoPosition = videoPresentationTime
    surface.startPlayback(videoPosition, false)
    surface.flushDecoder()
  }

  fun stopVideo() = pauseVideo()

  fun isVideoPlaying() = videoPlaying

  /**
   * False once an export has rendered the last frame of the range.
   */
  fun isVideoReady() = !videoEnded

  /**
   * The position of the video in nanoseconds.
   */
  val videoPresentationTime: Long
    get() = videoSurface?.currentPosition?.takeIf { it >= 0 } ?: videoPosition

  override fun onRelease() {
    uploadedWidth = 0
  }
}
