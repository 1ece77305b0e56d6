/*
 * Describes one overlay, and every field is nullable and starts unset.
 */
package ly.img.android.sdk.config

class Overlay {
    var defaultBlendMode: BlendMode? = null

    var identifier: String? = null

    var name: String? = null

    var overlayURI: AssetURI? = null

    var thumbnailURI: URI? = null
}
