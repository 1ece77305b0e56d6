package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.TextureView
import kotlin.reflect.KProperty
import ly.img.android.gl.quad.GlResource

/**
 * A small GL view, e.g. a filter thumbnail. All preview views draw on one GL thread in a context
 * that shares the objects of the stage's context ([sharedContext]), so they can sample its textures.
 * A frame is drawn once the view has its surface while a draw is requested ([refresh]); it is drawn
 * again and again until the subclass calls [clearDrawRequest], e.g. once its source was there.
 */
abstract class GlPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {

  @Volatile
  var isDrawRequested = true
    private set

  @Volatile
  private var surfaceTexture: SurfaceTexture? = null
  private var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
  private var surfaceWidth = 0
  private var surfaceHeight = 0
  private val delegates = ArrayList<Delegate<*>>()
  private val drawTask = Runnable { draw() }

  init {
    surfaceTextureListener = this
  }

  /**
   * @return false to skip drawing for now
   */
  abstract fun shouldDraw(): Boolean

  /**
   * Draws the view; called on the GL thread with the view's surface current.
   */
  abstract fun drawFrame()

  /**
   * Requests a frame.
   */
  fun refresh() {
    isDrawRequested = true
    scheduleDraw(0)
  }

  fun clearDrawRequest() {
    isDrawRequested = false
  }

  private fun scheduleDraw(delay: Long) {
    if (surfaceTexture != null) {
      glHandler.removeCallbacks(drawTask)
      glHandler.postDelayed(drawTask, delay)
    }
  }

  private fun draw() {
    val texture = surfaceTexture ?: return
    if (!isDrawRequested || !shouldDraw()) return
    if (ensureContext()) {
      if (eglSurface == EGL14.EGL_NO_SURFACE) {
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, config, texture, intArrayOf(EGL14.EGL_NONE), 0)
      }
      if (EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
        drawFrame()
        EGL14.eglSwapBuffers(eglDisplay, eglSurface)
      }
    }
    // Drawn again until the subclass clears the request, e.g. while the stage has no source yet.
    scheduleDraw(RETRY_DELAY)
  }

  override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
    surfaceWidth = width
    surfaceHeight = height
    surfaceTexture = surface
    scheduleDraw(0)
  }

  override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    surfaceWidth = width
    surfaceHeight = height
    refresh()
  }

  override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
    surfaceTexture = null
    glHandler.removeCallbacks(drawTask)
    glHandler.post {
      if (eglSurface != EGL14.EGL_NO_SURFACE) {
        if (EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
          delegates.forEach { it.onRelease() }
        }
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(eglDisplay, eglSurface)
        eglSurface = EGL14.EGL_NO_SURFACE
      }
      surface.release()
    }
    return false
  }

  override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

  /**
   * A GL object of this view: created by [initializer] on first use on the GL thread, released with
   * the view's surface or a lost context, and then created again on the next use.
   */
  protected inner class Delegate<T>(private val initializer: () -> T) : GlResource() {
    private var value: T? = null

    init {
      delegates.add(this)
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value ?: initializer().also { value = it }

    override fun onRelease() {
      (value as? GlResource)?.onRelease()
      value = null
    }
  }

  companion object {
    private const val RETRY_DELAY = 100L

    /**
     * The context of the stage, set by its GL thread when it creates it.
     */
    @Volatile
    @JvmStatic
    var sharedContext: EGLContext? = EGL14.EGL_NO_CONTEXT

    private val glHandler by lazy { Handler(HandlerThread("GlPreviewThread").apply { start() }.looper) }
    private var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var config: EGLConfig? = null
    private var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var sharedWith: EGLContext? = EGL14.EGL_NO_CONTEXT

    /**
     * Creates the preview context on the GL thread, again when the stage has a new context.
     * @return false while there is no stage context
     */
    private fun ensureContext(): Boolean {
      val stageContext = sharedContext
      if (stageContext == EGL14.EGL_NO_CONTEXT) return false
      if (eglContext != EGL14.EGL_NO_CONTEXT && sharedWith == stageContext) return true
      if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
        val configs = arrayOfNulls<EGLConfig>(1)
        val attributes = GlResource.rgbaConfigAttributes(EGL14.EGL_WINDOW_BIT)
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, IntArray(1), 0)
        config = configs[0]
      }
      if (eglContext != EGL14.EGL_NO_CONTEXT) {
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
      }
      eglContext = EGL14.eglCreateContext(
          eglDisplay, config, stageContext, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
      )
      sharedWith = stageContext
      return eglContext != EGL14.EGL_NO_CONTEXT
    }
  }
}
