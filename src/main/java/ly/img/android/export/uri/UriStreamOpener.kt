package ly.img.android.export.uri

import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileNotFoundException
import java.io.OutputStream
import ly.img.android.AppContextProvider

/**
 * Helps to open [OutputStream] and [ParcelFileDescriptor] for Uri.
 */
internal class UriStreamOpener {

    companion object {
        /**
         * Opens an [OutputStream] for the given [uri].
         */
        @JvmStatic
        fun openOutputStream(uri: Uri): OutputStream? {
            // Uses the app context from AppContextProvider; the resolver may return null instead of a stream.
            return AppContextProvider.getAppContext().contentResolver.openOutputStream(uri)
        }

        /**
         * Opens the [ParcelFileDescriptor] for the given [uri] in read/write mode; the caller
         * keeps it open while it uses the descriptor and closes it.
         */
        @Throws(FileNotFoundException::class)
        @JvmStatic
        fun openFileDescriptor(uri: Uri): ParcelFileDescriptor? {
            // Null when the provider gives no descriptor; the descriptor is opened with "rw"
            // access.
            return AppContextProvider.getAppContext().contentResolver.openFileDescriptor(uri, "rw")
        }

    }
}
