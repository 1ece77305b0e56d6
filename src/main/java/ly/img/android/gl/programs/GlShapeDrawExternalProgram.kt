package ly.img.android.gl.programs

import android.opengl.GLES20
import ly.img.android.gl.quad.ShaderProgram
import ly.img.android.playback.TextureSurface

/**
 * Draws a shape filled with the current frame of a [TextureSurface], an external-OES texture, like
 * [GlShapeDrawProgram] does with a 2D texture.
 */
class GlShapeDrawExternalProgram : ShaderProgram(GlShapeDrawProgram.VERTEX_SHADER, FRAGMENT_SHADER) {

  private val transformMatrix = FloatArray(16)

  /**
   * Binds [texture] to unit 0, latching its newest frame; call it after the shape enabled this program.
   */
  fun setTexture(texture: TextureSurface) {
    texture.bindTexture(0)
    texture.getTransformMatrix(transformMatrix)
    GLES20.glUniform1i(getUniformLocation("u_image"), 0)
    GLES20.glUniformMatrix4fv(getUniformLocation("u_texMatrix"), 1, false, transformMatrix, 0)
  }

  companion object {
    // The shape's texture coordinates grow downwards from the top row; the frame's transformation
    // takes them with the origin bottom left.
    private const val FRAGMENT_SHADER = """
      #extension GL_OES_EGL_image_external : require
      precision mediump float;
      uniform samplerExternalOES u_image;
      uniform mat4 u_texMatrix;
      varying vec2 v_texCoord;
      void main() {
        vec4 st = u_texMatrix * vec4(v_texCoord.x, 1.0 - v_texCoord.y, 0.0, 1.0);
        gl_FragColor = texture2D(u_image, st.xy);
      }
    """
  }
}
