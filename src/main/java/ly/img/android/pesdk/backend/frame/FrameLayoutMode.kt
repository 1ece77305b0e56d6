package ly.img.android.pesdk.backend.frame

/**
 * How the sides of a patch frame meet in the corners: the horizontal or the vertical sides run
 * the full length.
 */
enum class FrameLayoutMode {
    HorizontalInside,
    VerticalInside
}
