package ly.img.android.playback

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An external-OES texture that a decoder renders into through a [Surface]. The surface exists once
 * the texture was created on the GL thread; a new frame is latched on the GL thread when the
 * texture is bound next.
 */
open class TextureSurface(width: Int, height: Int) : GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {

  @Volatile
  var surfaceTexture: SurfaceTexture? = null
    private set

  private var surface: Surface? = null
  private val frameUpdated = AtomicBoolean(false)

  /**
   * True while the texture and its [surfaceTexture] exist.
   */
  val isAttached: Boolean
    get() = surfaceTexture != null

  init {
    this.width = width
    this.height = height
  }

  /**
   * Sets the size of the frames the producer renders.
   */
  fun setTextureSize(width: Int, height: Int) {
    this.width = width
    this.height = height
    surfaceTexture?.setDefaultBufferSize(width, height)
  }

  /**
   * @return the surface to render into, or null until the texture is created on the GL thread.
   */
  @Synchronized
  fun createSurface(): Surface? {
    val surfaceTexture = surfaceTexture ?: return null
    return surface ?: Surface(surfaceTexture).also { surface = it }
  }

  /**
   * Tells that a new frame was rendered into the surface; callable from any thread.
   */
  fun updateTexture() {
    frameUpdated.set(true)
  }

  /**
   * The transformation of the texture coordinates of the latched frame, a 4x4 column-major matrix.
   */
  fun getTransformMatrix(matrix: FloatArray) {
    surfaceTexture?.getTransformMatrix(matrix) ?: android.opengl.Matrix.setIdentityM(matrix, 0)
  }

  override fun bindTexture(slot: Int) {
    super.bindTexture(slot)
    if (frameUpdated.compareAndSet(true, false)) {
      surfaceTexture?.updateTexImage()
    }
  }

  override fun onTextureCreated(handle: Int) {
    surfaceTexture = SurfaceTexture(handle).also { it.setDefaultBufferSize(width, height) }
  }

  @Synchronized
  override fun onRelease() {
    surface?.release()
    surface = null
    surfaceTexture?.release()
    surfaceTexture = null
    super.onRelease()
  }
}
