package ly.img.android.pesdk.utils

/**
 * Helpers for times of a video.
 */
object TimeUtils {

  /**
   * Clamps [time] into the range from [start] to [end]; an [end] below zero means no end.
   */
  @JvmStatic
  fun clamp(time: Long, start: Long, end: Long): Long =
      if (end < 0) Math.max(time, start) else Math.min(Math.max(time, start), Math.max(start, end))
}
