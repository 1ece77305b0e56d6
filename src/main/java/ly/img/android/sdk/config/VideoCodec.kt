package ly.img.android.sdk.config

/**
 * Sets the video codec.
 */
enum class VideoCodec {
    H264,
    HEVC,
    VP8
}
