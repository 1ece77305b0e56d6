/*
 * Position snapping settings, where the edge snap values start as NaN while the centre flags,
 * enabled and threshold start null.
 */
package ly.img.android.sdk.config

class Position {
    var enabled: Boolean? = null

    var snapToBottom: Float? = Float.NaN

    var snapToHorizontalCenter: Boolean? = null

    var snapToLeft: Float? = Float.NaN

    var snapToRight: Float? = Float.NaN

    var snapToTop: Float? = Float.NaN

    var snapToVerticalCenter: Boolean? = null

    var threshold: Float? = null
}
