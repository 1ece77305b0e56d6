/*
 * Holds one frame's settings, with non-null defaults for the layout mode, the name and the
 * relative scale.
 */
package ly.img.android.sdk.config

class FrameItem {
    var identifier: String? = null

    var imageGroups: ImageGroups? = null

    var layoutMode: FrameLayoutMode = FrameLayoutMode.HORIZONTAL_INSIDE

    var name: String = "Undefined name"

    /**
     * Defaults to 0.1.
     */
    var relativeScale: Float = 0.1f

    var thumbnailURI: URI? = null
}
