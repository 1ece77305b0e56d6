/*
 * Draws a rectangle covering clip space from a small vertex buffer object holding interleaved
 * positions and UV coordinates. Call bindToProgram with a shader program first, which creates and
 * uploads the buffer on first use. Then call draw, and unbind afterwards. onRelease deletes the
 * buffer so that a later bind recreates it.
 */
package ly.img.android.gl.quad

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * A simple 2D full-screen quad.
 * It has a vec2 position and an optional vec2 uv coordinate.
 */
open class FullScreenQuad : GlResource() {

    private var vertexBuffer: FloatBuffer? = null
    /**
     * -1 means no GL buffer exists; initialize and onRelease both rely on this value.
     */
    private var vbo = -1
    private var positionAttrib = -1
    private var texCoordAttrib = -1

    private fun uploadVertices() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        // Size is in bytes: 16 floats × 4 bytes = 64.
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER, (vertexBuffer!!.capacity() * 4),
            vertexBuffer, GLES20.GL_STATIC_DRAW
        )
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    private fun allocateVertexBuffer() {
        val vb = vertexBuffer
        // Reuses the existing direct buffer when it already holds exactly 16 floats; otherwise
        // allocates one in native byte order.
        val newVertexBuffer =
            if (vb == null || vb.capacity() != QUAD_VERTICES.size)
                ByteBuffer.allocateDirect(QUAD_VERTICES.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            else vb
        newVertexBuffer.position(0)
        newVertexBuffer.put(QUAD_VERTICES)
        // Rewinds after filling so glBufferData reads from the first vertex.
        newVertexBuffer.position(0)
        vertexBuffer = newVertexBuffer
    }


    fun initialize() {
        // Runs only once until onRelease resets vbo.
        if (vbo == -1) {
            vbo = GlResource.generateBuffer()
            allocateVertexBuffer()
            uploadVertices()
        }
    }

    fun unbind() {
        if (vbo != -1) {
            GLES20.glDisableVertexAttribArray(positionAttrib)
            if (texCoordAttrib >= 0) {
                GLES20.glDisableVertexAttribArray(texCoordAttrib)
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        }
    }

    fun draw() {
        // 16 floats / 4 per vertex = 4 vertices, which the strip turns into two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, QUAD_VERTICES.size / 4)
    }

    fun bindToProgram(program: ShaderProgram) {
        initialize()

        positionAttrib = program.getAttributeLocation("a_position")
        texCoordAttrib = program.findAttributeLocation("a_texCoord", false)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        // Stride is 16 bytes per vertex; the UV pair starts 8 bytes in, after X and Y.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 4 * 4, 0)
        if (texCoordAttrib >= 0) {
            GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 4 * 4, 8)
        }
        GLES20.glEnableVertexAttribArray(positionAttrib)
        if (texCoordAttrib >= 0) {
            GLES20.glEnableVertexAttribArray(texCoordAttrib)
        }
    }

    override fun onRelease() {
        if (vbo != -1) {
            GlResource.deleteBuffer(vbo)
            // Resetting lets a later initialize generate and upload a fresh buffer.
            vbo = -1
        }
    }

    companion object {

        @JvmField
        val QUAD_VERTICES = floatArrayOf(
            // @formatter:off
            // position X, Y, UV-coords U, V
            // triangle 1
            -1.0f, 1.0f, 0.0f, 1.0f,
            -1.0f, -1.0f, 0.0f, 0.0f,
            1.0f, 1.0f, 1.0f, 1.0f,
            // triangle 2
            1.0f, -1.0f, 1.0f, 0.0f,
        )
    }
}
