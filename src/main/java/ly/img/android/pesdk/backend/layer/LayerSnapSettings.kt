package ly.img.android.pesdk.backend.layer

/**
 * The snap settings of one kind of layer; each layer class has its own, in its companion.
 */
open class LayerSnapSettings {
    /** Angles in degrees a rotation snaps to, in ascending order. */
    var SORTED_ROTATION_SNAP_POINTS = floatArrayOf(0f, 90f, 180f, 270f)

    /** Distance in dp within which a layer snaps. */
    var SNAP_RANGE_IN_DP = 12f

    /** Relative distance from each image edge to snap to; NaN turns that edge off. */
    var SNAP_PADDING_TOP = Float.NaN
    var SNAP_PADDING_LEFT = Float.NaN
    var SNAP_PADDING_RIGHT = Float.NaN
    var SNAP_PADDING_BOTTOM = Float.NaN

    /** Whether a layer snaps to the image centre. */
    var SNAP_TO_HORIZONTAL_CENTER = true
    var SNAP_TO_VERTICAL_CENTER = true
}
