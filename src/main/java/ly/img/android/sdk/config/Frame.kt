/*
 * Describes a frame by identifier, name, layout mode, thumbnail and image groups; relativeScale
 * defaults to 0.0.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class Frame {
    var identifier: String? = null
    var name: String? = null
    var relativeScale = 0.0
    var layoutMode: FrameLayoutMode? = null
    var thumbnailURI: AssetURI? = null
    var imageGroups: ImageGroups? = null
}
