package ly.img.android.gl.view

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.util.AttributeSet
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import ly.img.android.gl.quad.GlResource
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.views.abstracts.GlPreviewView

/**
 * A SurfaceView that renders on its own GL thread into an EGL window surface. Once the surface has
 * a size, the thread calls [setupRoxOperator] until it returns true, then [setupGlState] for each
 * requested frame and swaps. The view attaches to its state handler while it is in a window.
 */
abstract class GlSurfaceBaseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SurfaceView(context, attrs, defStyle) {

  val stateHandler: EditorStateHandler =
      if (isInEditMode) EditorStateHandler(context) else EditorStateHandler.obtain(context)

  val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }

  var uiDensity = resources.displayMetrics.density

  private val lock = Object()
  private var renderThread: RenderThread? = null
  private var surface: Surface? = null
  private var surfaceWidth = 0
  private var surfaceHeight = 0
  private var frameRequested = true
  private var forceFrame = false
  private var rendering = true
  @Volatile
  private var attachedToHandler = false

  init {
    holder.addCallback(object : SurfaceHolder.Callback {
      override fun surfaceCreated(holder: SurfaceHolder) {
        synchronized(lock) {
          surface = holder.surface
          lock.notifyAll()
        }
      }

      override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        synchronized(lock) {
          surface = holder.surface
          surfaceWidth = width
          surfaceHeight = height
          frameRequested = true
          lock.notifyAll()
        }
      }

      override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The window surface must be gone before this returns.
        synchronized(lock) {
          surface = null
          lock.notifyAll()
          while (renderThread?.hasWindowSurface == true) {
            lock.wait()
          }
        }
      }
    })
  }

  /**
   * Builds the operations of the stage; called on the GL thread until it returns true.
   */
  abstract fun setupRoxOperator(): Boolean

  /**
   * Sets the GL state up and renders one frame; called on the GL thread.
   */
  abstract fun setupGlState()

  /**
   * @return true if frames are rendered while the rendering is stopped, e.g. for an export
   */
  open fun getAllowBackgroundRender() = false

  /**
   * @return true while the view is attached to its state handler
   */
  fun canUpdateShowState() = attachedToHandler

  /**
   * Requests a frame. With [force] it is rendered even while the rendering is stopped.
   */
  open fun setSurfaceValid(force: Boolean) {
    synchronized(lock) {
      frameRequested = true
      forceFrame = forceFrame || force
      lock.notifyAll()
    }
  }

  /**
   * Renders the requested frames again.
   */
  fun startRendering() {
    synchronized(lock) {
      rendering = true
      frameRequested = true
      lock.notifyAll()
    }
  }

  /**
   * Renders no more frames until [startRendering].
   */
  fun stopRendering() {
    synchronized(lock) {
      rendering = false
    }
  }

  /**
   * Ends the GL thread; its GL resources are released.
   */
  protected fun releaseRenderThread() {
    val thread = synchronized(lock) {
      renderThread.also {
        renderThread = null
        it?.quit = true
        lock.notifyAll()
      }
    }
    thread?.join()
  }

  open fun onAttachStateHandler(stateHandler: EditorStateHandler?) {}

  open fun onDetachStateHandler(stateHandler: EditorStateHandler) {}

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    attachedToHandler = true
    onAttachStateHandler(stateHandler)
    stateHandler.register(this)
    synchronized(lock) {
      if (renderThread == null) {
        renderThread = RenderThread().also { it.start() }
      }
    }
  }

  override fun onDetachedFromWindow() {
    stateHandler.unregister(this)
    onDetachStateHandler(stateHandler)
    attachedToHandler = false
    releaseRenderThread()
    super.onDetachedFromWindow()
  }

  private inner class RenderThread : Thread("GlRenderThread") {
    @Volatile
    var quit = false
    @Volatile
    var hasWindowSurface = false

    private var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var config: EGLConfig? = null
    private var context: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var windowSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
    private var operatorReady = false

    override fun run() {
      try {
        while (true) {
          var window: Surface? = null
          var width = 0
          var height = 0
          synchronized(lock) {
            while (window == null) {
              if (quit) return
              if (hasWindowSurface && surface == null) {
                destroyWindowSurface()
                lock.notifyAll()
              } else if (surface != null && surfaceWidth > 0 && surfaceHeight > 0 && frameRequested &&
                  (rendering || forceFrame || getAllowBackgroundRender())) {
                frameRequested = false
                forceFrame = false
                window = surface
                width = surfaceWidth
                height = surfaceHeight
              } else {
                lock.wait()
              }
            }
          }
          renderFrame(window!!, width, height)
        }
      } finally {
        if (context != EGL14.EGL_NO_CONTEXT) {
          GlResource.releaseAllResources()
          destroyWindowSurface()
          EGL14.eglDestroyContext(display, context)
          EGL14.eglReleaseThread()
        }
        synchronized(lock) {
          hasWindowSurface = false
          lock.notifyAll()
        }
      }
    }

    private fun renderFrame(window: Surface, width: Int, height: Int) {
      val newContext = context == EGL14.EGL_NO_CONTEXT
      if (newContext) {
        createContext()
      }
      if (!hasWindowSurface) {
        windowSurface = EGL14.eglCreateWindowSurface(display, config, window, intArrayOf(EGL14.EGL_NONE), 0)
        check(windowSurface != null && windowSurface != EGL14.EGL_NO_SURFACE) { "eglCreateWindowSurface failed" }
        hasWindowSurface = true
      }
      check(EGL14.eglMakeCurrent(display, windowSurface, windowSurface, context)) { "eglMakeCurrent failed" }
      if (newContext) {
        GlResource.reboundAllResources()
      }
      if (!operatorReady) {
        operatorReady = setupRoxOperator()
      }
      if (operatorReady) {
        GLES20.glViewport(0, 0, width, height)
        setupGlState()
        if (!EGL14.eglSwapBuffers(display, windowSurface) && EGL14.eglGetError() == EGL14.EGL_CONTEXT_LOST) {
          // The next frame runs in a new context and sets all resources up again.
          GlResource.releaseAllResources()
          destroyWindowSurface()
          EGL14.eglDestroyContext(display, context)
          context = EGL14.EGL_NO_CONTEXT
          setSurfaceValid(true)
        }
      } else {
        // Not ready yet, e.g. no image loaded: try again soon.
        synchronized(lock) {
          frameRequested = true
          lock.wait(RETRY_DELAY)
        }
      }
    }

    private fun createContext() {
      display = GlResource.initEglDisplay()
      config = GlResource.chooseEglConfig(display, GlResource.rgbaConfigAttributes(EGL14.EGL_WINDOW_BIT))
      context = GlResource.createEglContext(display, config, EGL14.EGL_NO_CONTEXT)
      // The thumbnails draw in a context that shares this one's objects.
      GlPreviewView.sharedContext = context
    }

    private fun destroyWindowSurface() {
      if (windowSurface != EGL14.EGL_NO_SURFACE) {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, context)
        EGL14.eglDestroySurface(display, windowSurface)
        windowSurface = EGL14.EGL_NO_SURFACE
      }
      hasWindowSurface = false
    }
  }

  private companion object {
    const val RETRY_DELAY = 50L
  }
}
