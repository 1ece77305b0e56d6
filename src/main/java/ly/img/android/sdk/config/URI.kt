package ly.img.android.sdk.config

import android.net.Uri

/**
 * A URI given as a string: a scheme URI or the name of an app resource.
 */
open class URI {
    var uri: Uri? = null

    fun parseRaw(value: String) {
        uri = ConfigLoader.parseUri(value)
    }
}
