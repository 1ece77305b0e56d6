package ly.img.android.gl.quad

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A triangle strip of (x, y) clip-space [vertices] with texture coordinates, kept in a vertex buffer.
 * The texture coordinates default to the vertices mapped from -1..1 to 0..1. A static shape is
 * uploaded as GL_STATIC_DRAW, any other as GL_DYNAMIC_DRAW.
 */
open class GlShape @JvmOverloads constructor(
    vertices: FloatArray = ShapeUtils.QUAD_VERTICES,
    private val isStatic: Boolean = false
) : GlResource() {

  private val positions = vertices.copyOf()
  private val textureCoordinates = FloatArray(vertices.size) { vertices[it] / 2f + 0.5f }
  private val vertexData = ByteBuffer.allocateDirect(vertices.size * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
  private var vbo = 0
  private var needsUpload = true
  private var positionAttribute = -1
  private var texCoordAttribute = -1

  /**
   * Replaces the positions and/or the texture coordinates, each (x, y) pairs.
   */
  @JvmOverloads
  fun setShape(vertices: FloatArray? = null, textureCoordinates: FloatArray? = null) {
    vertices?.copyInto(positions)
    textureCoordinates?.copyInto(this.textureCoordinates)
    needsUpload = true
  }

  /**
   * Uses [program] and binds the positions to its `a_position` and the texture coordinates to its
   * `a_texCoord`.
   */
  fun enable(program: ShaderProgram) {
    if (vbo == 0) {
      vbo = GlResource.generateBuffer()
      needsUpload = true
    }
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
    if (needsUpload) {
      needsUpload = false
      vertexData.position(0)
      vertexData.put(positions).put(textureCoordinates).position(0)
      GLES20.glBufferData(
          GLES20.GL_ARRAY_BUFFER, vertexData.capacity() * 4, vertexData,
          if (isStatic) GLES20.GL_STATIC_DRAW else GLES20.GL_DYNAMIC_DRAW
      )
    }
    program.use()
    positionAttribute = program.getAttributeLocation("a_position")
    texCoordAttribute = program.findAttributeLocation("a_texCoord", false)
    GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, 0)
    GLES20.glEnableVertexAttribArray(positionAttribute)
    if (texCoordAttribute >= 0) {
      // The texture coordinates follow all positions in the buffer.
      GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, positions.size * 4)
      GLES20.glEnableVertexAttribArray(texCoordAttribute)
    }
  }

  fun draw() {
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, positions.size / 2)
  }

  fun disable() {
    if (positionAttribute >= 0) GLES20.glDisableVertexAttribArray(positionAttribute)
    if (texCoordAttribute >= 0) GLES20.glDisableVertexAttribArray(texCoordAttribute)
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
  }

  override fun onRelease() {
    if (vbo != 0) {
      GlResource.deleteBuffer(vbo)
      vbo = 0
    }
  }
}
