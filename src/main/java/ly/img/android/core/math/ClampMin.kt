package ly.img.android.core.math

/**
 * @return this value, or [min] if this is smaller.
 */
infix fun Int.clampMin(min: Int): Int = if (this < min) min else this
