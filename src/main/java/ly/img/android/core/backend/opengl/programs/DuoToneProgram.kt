package ly.img.android.core.backend.opengl.programs

import android.graphics.Color
import android.opengl.GLES20
import ly.img.android.gl.programs.GlShapeDrawProgram
import ly.img.android.gl.quad.ShaderProgram
import ly.img.android.playback.GlTexture

/**
 * Maps the brightness of [sourceTexture], moved by [offset], from the colour [secondValue] (dark) to
 * [firstValue] (light), both ARGB. [intensity] blends from the source (0) to the mapped colour (1).
 * Set the values after a shape enabled this program.
 */
class DuoToneProgram : ShaderProgram(GlShapeDrawProgram.VERTEX_SHADER, FRAGMENT_SHADER) {

  var sourceTexture: GlTexture? = null
    set(value) {
      field = value
      value?.bindTexture(0)
      GLES20.glUniform1i(getUniformLocation("u_image"), 0)
    }

  var offset = 0f
    set(value) {
      field = value
      GLES20.glUniform1f(getUniformLocation("u_offset"), value)
    }

  var firstValue = Color.WHITE
    set(value) {
      field = value
      setColor("u_light", value)
    }

  var secondValue = Color.BLACK
    set(value) {
      field = value
      setColor("u_dark", value)
    }

  var intensity = 1f
    set(value) {
      field = value
      // Uploaded as the share of the source, so an unset uniform (0) means full strength.
      GLES20.glUniform1f(getUniformLocation("u_sourceShare"), 1f - value)
    }

  private fun setColor(name: String, color: Int) {
    GLES20.glUniform3f(getUniformLocation(name), Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f)
  }

  companion object {
    private const val FRAGMENT_SHADER = """
      precision mediump float;
      uniform sampler2D u_image;
      uniform vec3 u_light;
      uniform vec3 u_dark;
      uniform float u_offset;
      uniform float u_sourceShare;
      varying vec2 v_texCoord;

      void main() {
        vec4 color = texture2D(u_image, v_texCoord);
        float luminance = clamp(dot(color.rgb, vec3(0.299, 0.587, 0.114)) + u_offset, 0.0, 1.0);
        vec3 mapped = mix(u_dark, u_light, luminance);
        gl_FragColor = vec4(mix(mapped, color.rgb, u_sourceShare), color.a);
      }
    """
  }
}
