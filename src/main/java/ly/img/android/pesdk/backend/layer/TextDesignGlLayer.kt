package ly.img.android.pesdk.backend.layer

/**
 * The text design layer. Only its snap settings are here; they hold for every text design layer.
 */
class TextDesignGlLayer {
    companion object {
        /** Angles in degrees a rotation snaps to, in ascending order. */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS = floatArrayOf(0f, 90f, 180f, 270f)

        /** Distance in dp within which a layer snaps. */
        @JvmField
        var SNAP_RANGE_IN_DP = 12f

        /** Relative distance from each image edge to snap to; NaN turns that edge off. */
        @JvmField
        var SNAP_PADDING_TOP = Float.NaN
        @JvmField
        var SNAP_PADDING_LEFT = Float.NaN
        @JvmField
        var SNAP_PADDING_RIGHT = Float.NaN
        @JvmField
        var SNAP_PADDING_BOTTOM = Float.NaN

        /** Whether a layer snaps to the image centre. */
        @JvmField
        var SNAP_TO_HORIZONTAL_CENTER = true
        @JvmField
        var SNAP_TO_VERTICAL_CENTER = true
    }
}
