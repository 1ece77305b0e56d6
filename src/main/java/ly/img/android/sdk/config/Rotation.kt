/*
 * Rotation snapping settings: an on-off flag, an array of snap angles and a threshold, all
 * nullable.
 */
package ly.img.android.sdk.config

class Rotation {
    var enabled: Boolean? = null

    var snapToAngles: FloatArray? = null

    var threshold: Float? = null
}
