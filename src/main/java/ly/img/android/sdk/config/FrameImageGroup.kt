/*
 * Holds a frame's start, middle and end images and the tiling mode of the middle, turning them
 * into the backend frame image group on first access.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * @exclude
 */
class FrameImageGroup {
    var startURI: URI? = null
    var midMode = FrameTileMode.REPEAT
    var midURI: AssetURI? = null
    var endURI: URI? = null
    /**
     * Built lazily only once, so URI or mode changes made after first access are not reflected; a
     * missing URI passes null.
     */
    val native by lazy {
        ly.img.android.pesdk.backend.frame.FrameImageGroup(
            startURI?.let { ImageSource.create(it.uri) },
            midURI?.let { ImageSource.create(it.uri) },
            midMode.native,
            endURI?.let { ImageSource.create(it.uri) },
        )
    }
}
