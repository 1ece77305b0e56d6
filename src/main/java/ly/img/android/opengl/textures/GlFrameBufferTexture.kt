package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20
import android.util.Log
import ly.img.android.gl.PixelBuffer
import ly.img.android.gl.programs.GlShapeDrawProgram
import ly.img.android.gl.quad.GlResource
import ly.img.android.gl.quad.GlShape
import ly.img.android.gl.quad.ShapeUtils
import ly.img.android.playback.GlTexture

/**
 * A texture that can be rendered into through its own frame buffer and read back.
 */
open class GlFrameBufferTexture @JvmOverloads constructor(width: Int = 1, height: Int = 1) : GlTexture() {
  private var frameBufferHandle = 0
  private var isAllocated = false
  private val previousFrameBuffer = IntArray(1)
  private val previousViewport = IntArray(4)

  init {
    this.width = width
    this.height = height
  }

  /**
   * Resizes the texture; its content is undefined until the next render.
   */
  fun setSize(width: Int, height: Int) {
    if (this.width != width || this.height != height) {
      this.width = width
      this.height = height
      isAllocated = false
    }
  }

  override fun onTextureCreated(handle: Int) {
    isAllocated = false
  }

  /**
   * Makes this texture the render target with a viewport of its size, cleared if [clear];
   * [unbind] restores the previous target and viewport.
   */
  fun bind(clear: Boolean) {
    val texture = handle
    if (!isAllocated) {
      isAllocated = true
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
      GLES20.glTexImage2D(
          GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
          GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
      )
    }
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFrameBuffer, 0)
    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previousViewport, 0)
    if (frameBufferHandle == 0) {
      val ids = IntArray(1)
      GLES20.glGenFramebuffers(1, ids, 0)
      frameBufferHandle = ids[0]
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
      GLES20.glFramebufferTexture2D(
          GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0
      )
      val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
      if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
        Log.e("GlFrameBufferTexture", "Frame buffer incomplete: $status")
      }
    } else {
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
    }
    GLES20.glViewport(0, 0, width, height)
    if (clear) {
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }
  }

  fun unbind() {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFrameBuffer[0])
    GLES20.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3])
  }

  /**
   * Resizes this texture to [texture] and draws [texture] into it.
   */
  fun copyFrom(texture: GlTexture) {
    setSize(texture.width, texture.height)
    bind(true)
    copyShape.enable(copyProgram)
    copyProgram.setTexture(texture)
    copyShape.draw()
    copyShape.disable()
    unbind()
  }

  /**
   * Reads the pixels of the given area into [buffer], in GL order (bottom row first, RGBA).
   */
  @JvmOverloads
  fun readPixels(buffer: PixelBuffer, x: Int = 0, y: Int = 0, width: Int = this.width, height: Int = this.height) {
    bind(false)
    buffer.glReadPixels(x, y, width, height)
    unbind()
  }

  /**
   * The given area as a Bitmap, top row first.
   */
  fun getBitmap(x: Int, y: Int, width: Int, height: Int): Bitmap =
      PixelBuffer(width, height).also { readPixels(it, x, y, width, height) }.createBitmap()

  val bitmap: Bitmap
    get() = getBitmap(0, 0, width, height)

  override fun onRelease() {
    super.onRelease()
    if (frameBufferHandle != 0) {
      GLES20.glDeleteFramebuffers(1, intArrayOf(frameBufferHandle), 0)
      frameBufferHandle = 0
    }
    isAllocated = false
  }

  companion object {
    private val copyShape by GlResource.Delegate { GlShape(ShapeUtils.QUAD_VERTICES, true) }
    private val copyProgram by GlResource.Delegate { GlShapeDrawProgram() }
  }
}
