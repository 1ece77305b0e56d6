package ly.img.android.export.uri

import android.net.Uri
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.OutputStream
import ly.img.android.IMGLY

/**
 * Helps to open [OutputStream] and [FileDescriptor] for Uri.
 */
internal class UriStreamOpener {

    companion object {
        /**
         * Opens an [OutputStream] for the given [uri].
         */
        @JvmStatic
        fun openOutputStream(uri: Uri): OutputStream? {
            // Uses the app context from IMGLY; the resolver may return null instead of a stream.
            return IMGLY.getAppContext().contentResolver.openOutputStream(uri)
        }

        /**
         * Opens the [FileDescriptor] for the given [uri] in read/write mode.
         */
        @Throws(FileNotFoundException::class)
        @JvmStatic
        fun openFileDescriptor(uri: Uri): FileDescriptor? {
            // Null when the provider gives no descriptor; the descriptor is opened with "rw"
            // access.
            return IMGLY.getAppContext().contentResolver.openFileDescriptor(uri, "rw")?.fileDescriptor
        }

    }
}
