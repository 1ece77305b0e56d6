package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import ly.img.android.playback.GlTexture

/**
 * A texture that holds the pixels of a [Bitmap].
 */
open class GlImageTexture : GlTexture() {

  /**
   * Uploads [bitmap] to the texture; the bitmap stays with the caller.
   */
  fun setBitmap(bitmap: Bitmap) {
    bindTexture(0)
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
    width = bitmap.width
    height = bitmap.height
  }
}
