package ly.img.android.pesdk.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import ly.img.android.pesdk.backend.model.constant.ExportFormat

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

  /**
   * Creates a gallery entry named [name] with the extension of [format] in [folder] of the
   * pictures (or movies) and hands its Uri, or null if none could be made, to [callback].
   */
  @JvmStatic
  fun createGalleryUri(context: Context, format: ExportFormat, folder: String, name: String, callback: (Uri?) -> Unit) {
    val isVideo = format.mimeType.startsWith("video/")
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, name + format.fileExtension)
      put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val base = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        put(MediaStore.MediaColumns.RELATIVE_PATH, if (folder.isEmpty()) base else "$base/$folder")
      }
    }
    val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    callback(context.contentResolver.insert(collection, values))
  }
}
