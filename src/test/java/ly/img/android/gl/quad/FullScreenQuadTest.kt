/*
 * Checks which vertex attribute arrays FullScreenQuad enables when it binds to a program. A GLES20
 * shadow reports location 0 for a_texCoord and 1 for every other name, and records each enabled
 * index in call order.
 */
package ly.img.android.gl.quad

import android.opengl.GLES20
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FullScreenQuadTest.AttributeShadow::class])
class FullScreenQuadTest {

  /** Puts the texture coordinates at location 0 and records the enabled attribute arrays. */
  @Implements(GLES20::class)
  class AttributeShadow {
    companion object {
      /**
       * Indices passed to glEnableVertexAttribArray, in the order of the calls.
       */
      val enabled = mutableListOf<Int>()

      @JvmStatic @Implementation
      fun glGetAttribLocation(program: Int, name: String) = if (name == "a_texCoord") 0 else 1

      @JvmStatic @Implementation
      fun glEnableVertexAttribArray(index: Int) {
        enabled += index
      }
    }
  }

  @Test
  fun bindsPositionAndTextureCoordinates() {
    FullScreenQuad().bindToProgram(ShaderProgram("", ""))
    // The expected [1, 0] means the attribute other than a_texCoord is enabled first and the
    // texture coordinates second.
    assertEquals(listOf(1, 0), AttributeShadow.enabled)
  }
}
