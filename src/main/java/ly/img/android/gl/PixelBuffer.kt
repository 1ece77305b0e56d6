package ly.img.android.gl

import android.graphics.Bitmap
import android.opengl.GLES20
import java.nio.IntBuffer

/**
 * A wrapper around an IntArray to read pixels from an OpenGL context and
 * obtaining a [android.graphics.Bitmap] of the frame.
 *
 * @property width The width of the pixel buffer.
 * @property height The height of the pixel buffer.
 */
open class PixelBuffer(val width: Int, val height: Int) {
    /**
     * One packed int per pixel, row by row, sized width * height.
     */
    val data = IntArray(width * height)
    private var buffer: IntBuffer = IntBuffer.wrap(data)

    /**
     * Swaps the red and blue channels and flips the rows vertically into [bitmapPixels].
     */
    open fun convertPixels(bitmapPixels: IntArray) {
        var sourceOffset: Int
        var targetOffset: Int
        var texturePixel: Int

        for (i in 0 until height) {
            sourceOffset = i * width
            // Rows are written in reverse order, so row 0 lands in row height - 1 and the image is
            // flipped vertically.
            targetOffset = (height - i - 1) * width
            for (j in 0 until width) {
                texturePixel = data[sourceOffset + j]
                // Alpha and green stay put while bits 0-7 and 16-23 trade places, so 0x11223344
                // becomes 0x11443322.
                bitmapPixels[targetOffset + j] = (texturePixel and 0xff00ff00.toInt()
                        or (texturePixel shl 16 and 0x00ff0000) or
                        (texturePixel shr 16 and 0x000000ff))
            }
        }
    }

    /**
     * Creates a bitmap of this pixel buffer; without [convert] it holds [data] as it was read.
     */
    @JvmOverloads
    open fun createBitmap(convert: Boolean = true): Bitmap {
        val pixels = if (convert) IntArray(data.size) else data

        if (convert) {
            convertPixels(pixels)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Reads the pixels of a rectangle from the current frame buffer into
     * [buffer], starting with the first value written to the buffer.
     */
    open fun glReadPixels(
        x: Int = 0, y: Int = 0,
        width: Int = this.width,
        height: Int = this.height,
        format: Int = GLES20.GL_RGBA,
        type: Int = GLES20.GL_UNSIGNED_BYTE
    ) {
        // Rewinding first makes every read fill data from index 0.
        GLES20.glReadPixels(x, y, width, height, format, type, buffer.position(0))
    }
}
