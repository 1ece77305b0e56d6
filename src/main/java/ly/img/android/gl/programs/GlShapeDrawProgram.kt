package ly.img.android.gl.programs

import android.opengl.GLES20
import ly.img.android.gl.quad.ShaderProgram
import ly.img.android.playback.GlTexture

/**
 * Draws a shape filled with a texture: `a_position` (clip space) and `a_texCoord` per vertex.
 */
open class GlShapeDrawProgram : ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER) {

  /**
   * Binds [texture] to unit 0 as the image to draw; call it after the shape enabled this program.
   */
  fun setTexture(texture: GlTexture) {
    texture.bindTexture(0)
    GLES20.glUniform1i(getUniformLocation("u_image"), 0)
  }

  companion object {
    const val VERTEX_SHADER = """
      attribute vec4 a_position;
      attribute vec2 a_texCoord;
      varying vec2 v_texCoord;
      void main() {
        gl_Position = a_position;
        v_texCoord = a_texCoord;
      }
    """
    private const val FRAGMENT_SHADER = """
      precision mediump float;
      uniform sampler2D u_image;
      varying vec2 v_texCoord;
      void main() {
        gl_FragColor = texture2D(u_image, v_texCoord);
      }
    """
  }
}
