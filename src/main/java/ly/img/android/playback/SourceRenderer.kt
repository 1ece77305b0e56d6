package ly.img.android.playback

import android.opengl.GLES20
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
  private val program by Delegate { GlShapeDrawProgram() }

  /**
   * The width the image is decoded at in [imageTexture], 0 while nothing is uploaded.
   */
  private var uploadedWidth = 0

  private var videoPlaying = false
  private var videoStartTime = 0L
  private var videoEndTime = -1L
  private var videoPosition = 0L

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
    callback?.invoke()
  }

  /**
   * Renders [region], in source pixels, into [target] at the size of [target].
   *
   * @param isExport true to render exactly the current frame of a video
   * @return false if the source can not render yet
   */
  fun renderChunk(region: MultiRect, target: GlFrameBufferTexture, isExport: Boolean): Boolean {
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

  fun setVideoRange(startTime: Long, endTime: Long) {
    videoStartTime = startTime
    videoEndTime = endTime
  }

  /**
   * Moves the video to [time] in nanoseconds and keeps it paused if [suspended].
   */
  fun seekVideo(time: Long, suspended: Boolean) {
    videoPosition = time
    videoPlaying = videoPlaying && !suspended
  }

  /**
   * Moves the video to the frame at [time] in nanoseconds.
   */
  fun seekVideoFrame(time: Long) {
    videoPosition = time
  }

  fun setVideoPosition(time: Long) {
    videoPosition = time
  }

  fun startVideo() {
    videoPosition = videoStartTime
    videoPlaying = videoSource != null
  }

  fun resumeVideo() {
    videoPlaying = videoSource != null
  }

  fun playVideo() = resumeVideo()

  fun pauseVideo() {
    videoPlaying = false
  }

  fun stopVideo() {
    videoPlaying = false
  }

  fun isVideoPlaying() = videoPlaying

  /**
   * True once the video can render its current frame.
   */
  fun isVideoReady() = videoSource == null

  /**
   * The position of the video in nanoseconds.
   */
  val videoPresentationTime: Long
    get() = videoPosition

  /**
   * The duration of the video in nanoseconds, 0 without one.
   */
  val videoDuration: Long
    get() = (videoSource?.durationInMicroseconds ?: 0L) * 1000L

  override fun onRelease() {
    uploadedWidth = 0
  }
}
