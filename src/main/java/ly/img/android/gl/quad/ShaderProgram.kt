package ly.img.android.gl.quad

import android.opengl.GLES20
import android.util.Log

/**
 * A GLSL program of a vertex and a fragment shader. It is compiled and linked on first use in the
 * current context, and again after a release.
 */
open class ShaderProgram(private val vertexShader: String, private val fragmentShader: String) : GlResource() {

  private var programHandle = 0

  /**
   * The linked program, built now if needed; 0 when compiling or linking failed.
   */
  val handle: Int
    get() {
      if (programHandle == 0) {
        programHandle = link()
      }
      return programHandle
    }

  private fun compile(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] == 0) {
      Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader))
      GLES20.glDeleteShader(shader)
      return 0
    }
    return shader
  }

  private fun link(): Int {
    val vertex = compile(GLES20.GL_VERTEX_SHADER, vertexShader)
    val fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
    if (vertex == 0 || fragment == 0) {
      // Deleting 0 is ignored, so only the shader that compiled goes.
      GLES20.glDeleteShader(vertex)
      GLES20.glDeleteShader(fragment)
      return 0
    }
    val program = GLES20.glCreateProgram()
    GLES20.glAttachShader(program, vertex)
    GLES20.glAttachShader(program, fragment)
    GLES20.glLinkProgram(program)
    // The linked program keeps what it needs, so the shaders can go.
    GLES20.glDeleteShader(vertex)
    GLES20.glDeleteShader(fragment)
    val status = IntArray(1)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
    if (status[0] == 0) {
      Log.e(TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(program))
      GLES20.glDeleteProgram(program)
      return 0
    }
    return program
  }

  /**
   * Makes this program the current one.
   */
  fun use() = GLES20.glUseProgram(handle)

  fun getAttributeLocation(name: String) = findAttributeLocation(name, true)

  /**
   * Location of the attribute [name], -1 if the program has none; logs when a [required] one is missing.
   */
  fun findAttributeLocation(name: String, required: Boolean): Int {
    val location = GLES20.glGetAttribLocation(handle, name)
    if (location < 0 && required) Log.e(TAG, "Missing attribute $name")
    return location
  }

  fun getUniformLocation(name: String) = GLES20.glGetUniformLocation(handle, name)

  override fun onRelease() {
    if (programHandle != 0) {
      GLES20.glDeleteProgram(programHandle)
      programHandle = 0
    }
  }

  companion object {
    private const val TAG = "ShaderProgram"
  }
}
