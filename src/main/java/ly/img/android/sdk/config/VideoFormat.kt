package ly.img.android.sdk.config

/**
 * Sets the video container format, e.g. "video/mp4".
 */
enum class VideoFormat {
    VIDEO_MP4,
    VIDEO_QUICKTIME
}
