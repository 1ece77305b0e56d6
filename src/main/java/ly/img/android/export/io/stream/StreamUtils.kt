package ly.img.android.export.io.stream

import java.io.InputStream
import java.io.OutputStream

/**
 * Stream helpers for the export.
 */
object StreamUtils {

  /**
   * Copies everything left in [input] into [output]; neither stream is closed.
   */
  @JvmStatic
  fun copy(input: InputStream, output: OutputStream) {
    input.copyTo(output)
    output.flush()
  }
}
