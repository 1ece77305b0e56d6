package ly.img.android.sdk.config

class OverlayItem {
    var identifier: String? = null

    var defaultBlendMode: BlendMode = BlendMode.NORMAL

    var name: String? = null

    var overlayURI: URI? = null

    private var _thumbnailURI: URI? = null

    // Falls back to the overlay image when no thumbnail is set.
    var thumbnailURI: URI?
        get() = if (_thumbnailURI != null) _thumbnailURI else overlayURI
        set(value) {
            // Assigning null brings back the fallback, so reads return overlayURI again.
            _thumbnailURI = value
        }
}
