package ly.img.android.extras

object DimensionUtils {
    @JvmStatic
    fun max(a: Long, b: Long): Long = if (a > b) a else b

    /**
     * @return [value], or [min] if it is smaller.
     */
    @JvmStatic
    fun clampMin(value: Long, min: Long): Long = max(value, min)

    /**
     * The end limit of a video: [endTime], or the [duration] where no end is set (0 or less) or
     * the end lies beyond a known duration.
     */
    @JvmStatic
    fun limitEndTime(endTime: Long, duration: Long): Long =
        if (endTime <= 0 || (duration > 0 && endTime > duration)) duration else endTime
}
