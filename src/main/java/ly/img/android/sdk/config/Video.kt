/*
 * Holds optional video export settings; each stays null until given.
 */
package ly.img.android.sdk.config

/**
 * Video export options.
 */
class Video {
    var bitRate: Int? = null
    var codec: VideoCodec? = null
    var format: VideoFormat? = null
}
