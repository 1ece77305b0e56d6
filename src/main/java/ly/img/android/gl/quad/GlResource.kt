package ly.img.android.gl.quad

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.GLES20
import ly.img.android.pesdk.utils.WeakSet
import kotlin.concurrent.thread
import kotlin.reflect.KProperty

/**
 * An object that owns GL objects. Every instance is kept weakly in a registry, so a lost context
 * calls [onRelease] on each live instance and a new context calls [onRebound].
 */
abstract class GlResource {

  init {
    resources.add(this)
  }

  /**
   * Frees the GL objects of this resource; it has to run on the GL thread of its context.
   */
  abstract fun onRelease()

  /**
   * Called when a new GL context is bound after the previous one was released.
   */
  open fun onRebound() {}

  /**
   * Releases the GL objects of this resource now.
   */
  fun releaseGlContext() = onRelease()

  /**
   * A value that lives as long as the GL context: it is created by [initializer] on first read and
   * dropped when the context is released, so the next read creates it again.
   */
  class Delegate<T>(private val initializer: () -> T) : GlResource() {
    private var value: Any? = Uninitialized

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
      if (value === Uninitialized) {
        value = initializer()
      }
      return value as T
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
      this.value = value
    }

    override fun onRelease() {
      value = Uninitialized
    }
  }

  private object Uninitialized

  companion object {
    private val resources = WeakSet<GlResource>()

    private fun forEachResource(action: (GlResource) -> Unit) {
      if (resources.tryLockRead()) {
        try {
          var index = 0
          var last: GlResource? = null
          // getEntryFrom skips empty slots, so the same entry comes back until the index passes it.
          while (true) {
            val resource = resources.getEntryFrom(index++) ?: break
            if (resource !== last) {
              last = resource
              action(resource)
            }
          }
        } finally {
          resources.unlockRead()
        }
      }
    }

    /**
     * Calls [onRelease] on every live resource; run it on the GL thread before its context goes.
     */
    @JvmStatic
    fun releaseAllResources() = forEachResource { it.onRelease() }

    /**
     * Calls [onRebound] on every live resource; run it on the GL thread of the new context.
     */
    @JvmStatic
    fun reboundAllResources() = forEachResource { it.onRebound() }

    @JvmStatic
    fun generateBuffer(): Int {
      val ids = IntArray(1)
      GLES20.glGenBuffers(1, ids, 0)
      return ids[0]
    }

    @JvmStatic
    fun deleteBuffer(id: Int) {
      GLES20.glDeleteBuffers(1, intArrayOf(id), 0)
    }

    /**
     * Runs [block] on a new GL thread with an offscreen EGL context current, after the live
     * resources got [onRebound]. When the block is done they are released and the context
     * destroyed. Returns at once.
     */
    @JvmStatic
    fun runWithGlContext(block: () -> Unit): Thread = thread(name = "GlContextThread") {
      val display = initEglDisplay()
      val config = chooseEglConfig(display, rgbaConfigAttributes(EGL14.EGL_PBUFFER_BIT))
      val context = createEglContext(display, config, EGL14.EGL_NO_CONTEXT)
      val surface = EGL14.eglCreatePbufferSurface(
          display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0
      )
      check(surface != null && surface != EGL14.EGL_NO_SURFACE) { "eglCreatePbufferSurface failed" }
      check(EGL14.eglMakeCurrent(display, surface, surface, context)) { "eglMakeCurrent failed" }
      try {
        reboundAllResources()
        block()
      } finally {
        releaseAllResources()
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
      }
    }

    /**
     * The default display, initialized.
     */
    @JvmStatic
    fun initEglDisplay(): EGLDisplay {
      val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
      check(display != null && display != EGL14.EGL_NO_DISPLAY) { "eglGetDisplay failed" }
      val version = IntArray(2)
      check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize failed" }
      return display
    }

    /**
     * The config attributes for 8 bit RGBA, OpenGL ES 2 and [surfaceType] surfaces.
     */
    @JvmStatic
    fun rgbaConfigAttributes(surfaceType: Int) = intArrayOf(
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_SURFACE_TYPE, surfaceType,
        EGL14.EGL_NONE
    )

    /**
     * The first config of [display] that has [attributes].
     */
    @JvmStatic
    fun chooseEglConfig(display: EGLDisplay?, attributes: IntArray): EGLConfig? {
      val configs = arrayOfNulls<EGLConfig>(1)
      val count = IntArray(1)
      check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
        "eglChooseConfig failed"
      }
      return configs[0]
    }

    /**
     * An OpenGL ES 2 context that shares the objects of [sharedContext].
     */
    @JvmStatic
    fun createEglContext(display: EGLDisplay?, config: EGLConfig?, sharedContext: EGLContext?): EGLContext {
      val context = EGL14.eglCreateContext(
          display, config, sharedContext, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
      )
      check(context != null && context != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed" }
      return context
    }
  }
}
