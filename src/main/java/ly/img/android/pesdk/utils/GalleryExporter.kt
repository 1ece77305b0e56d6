package ly.img.android.pesdk.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * Helpers for writing the export to the device's files and gallery.
 */
object GalleryExporter {

  /**
   * The file path of a file:// Uri or of a MediaStore item, or null if the Uri has none.
   */
  @JvmStatic
  fun getRealPath(context: Context, uri: Uri): String? {
    if (uri.scheme == ContentResolver.SCHEME_FILE) {
      return uri.path
    }
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
      return null
    }
    return try {
      @Suppress("DEPRECATION")
      context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
      }
    } catch (e: RuntimeException) {
      null
    }
  }
}
