package ly.img.android.sdk.config

/**
 * A URI of an asset, read like [URI].
 */
class AssetURI : URI()
