package ly.img.android.core.backend.opengl.programs

import android.opengl.GLES20
import ly.img.android.gl.programs.GlShapeDrawProgram
import ly.img.android.gl.quad.ShaderProgram
import ly.img.android.playback.GlTexture

/**
 * Maps the colours of [sourceTexture] through a colour lookup table: [lutTexture] is a square image
 * of [textureSize] pixels holding a grid of [width] × [height] tiles, one per blue level, each tile
 * with red across and green down. [intensity] blends from the source (0) to the mapped colour (1).
 * Set the values after a shape enabled this program.
 */
class LutProgram : ShaderProgram(GlShapeDrawProgram.VERTEX_SHADER, FRAGMENT_SHADER) {

  var sourceTexture: GlTexture? = null
    set(value) {
      field = value
      value?.bindTexture(0)
      GLES20.glUniform1i(getUniformLocation("u_image"), 0)
    }

  var lutTexture: GlTexture? = null
    set(value) {
      field = value
      value?.bindTexture(1)
      GLES20.glUniform1i(getUniformLocation("u_lut"), 1)
    }

  /**
   * Tiles across the LUT image.
   */
  var width = 1
    set(value) {
      field = value
      GLES20.glUniform1f(getUniformLocation("u_tilesX"), value.toFloat())
    }

  /**
   * Tiles down the LUT image.
   */
  var height = 1
    set(value) {
      field = value
      GLES20.glUniform1f(getUniformLocation("u_tilesY"), value.toFloat())
    }

  var intensity = 1f
    set(value) {
      field = value
      // Uploaded as the share of the source, so an unset uniform (0) means full strength.
      GLES20.glUniform1f(getUniformLocation("u_sourceShare"), 1f - value)
    }

  /**
   * The side of the LUT image in pixels.
   */
  var textureSize = 512
    set(value) {
      field = value
      GLES20.glUniform1f(getUniformLocation("u_textureSize"), value.toFloat())
    }

  companion object {
    private const val FRAGMENT_SHADER = """
      precision highp float;
      uniform sampler2D u_image;
      uniform sampler2D u_lut;
      uniform float u_tilesX;
      uniform float u_tilesY;
      uniform float u_sourceShare;
      uniform float u_textureSize;
      varying vec2 v_texCoord;

      vec3 lookup(float slice, vec2 redGreen) {
        vec2 tileSize = vec2(u_textureSize / u_tilesX, u_textureSize / u_tilesY);
        vec2 tile = vec2(mod(slice, u_tilesX), floor(slice / u_tilesX));
        vec2 pixel = tile * tileSize + 0.5 + redGreen * (tileSize - 1.0);
        return texture2D(u_lut, pixel / u_textureSize).rgb;
      }

      void main() {
        vec4 color = texture2D(u_image, v_texCoord);
        float blue = color.b * (u_tilesX * u_tilesY - 1.0);
        vec3 mapped = mix(lookup(floor(blue), color.rg), lookup(ceil(blue), color.rg), fract(blue));
        gl_FragColor = vec4(mix(mapped, color.rgb, u_sourceShare), color.a);
      }
    """
  }
}
