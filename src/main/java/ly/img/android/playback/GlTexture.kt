package ly.img.android.playback

import android.opengl.GLES20
import ly.img.android.gl.quad.GlResource

/**
 * A GL texture of [target]. The texture is generated on first use in the current context, and
 * again after a release.
 */
open class GlTexture(val target: Int = GLES20.GL_TEXTURE_2D) : GlResource() {
  open var width = 0
    protected set
  open var height = 0
    protected set

  private var textureHandle = 0
  private var filter = GLES20.GL_LINEAR
  private var wrap = GLES20.GL_CLAMP_TO_EDGE

  /**
   * The texture id, generated now if needed.
   */
  val handle: Int
    get() {
      if (textureHandle == 0) {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        textureHandle = ids[0]
        GLES20.glBindTexture(target, textureHandle)
        applyParameters()
        onTextureCreated(textureHandle)
      }
      return textureHandle
    }

  /**
   * Called with the new id each time the texture is generated, with it bound.
   */
  protected open fun onTextureCreated(handle: Int) {}

  private fun applyParameters() {
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, filter)
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, filter)
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, wrap)
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, wrap)
  }

  /**
   * Sets the min/mag filter and the wrap mode of both axes.
   */
  @JvmOverloads
  fun setFilter(filter: Int, wrap: Int = GLES20.GL_CLAMP_TO_EDGE) {
    this.filter = filter
    this.wrap = wrap
    if (textureHandle != 0) {
      GLES20.glBindTexture(target, textureHandle)
      applyParameters()
    }
  }

  /**
   * Binds the texture to the texture unit [slot] (0 for GL_TEXTURE0).
   */
  open fun bindTexture(slot: Int) {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + slot)
    GLES20.glBindTexture(target, handle)
  }

  override fun onRelease() {
    if (textureHandle != 0) {
      GLES20.glDeleteTextures(1, intArrayOf(textureHandle), 0)
      textureHandle = 0
    }
  }
}
