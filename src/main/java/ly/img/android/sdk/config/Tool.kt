package ly.img.android.sdk.config

/**
 * Tools of the main menu.
 */
enum class Tool {
    ADJUSTMENT,
    BRUSH,
    FILTER,
    FOCUS,
    FRAME,
    OVERLAY,
    STICKER,
    TEXT,
    TEXTDESIGN,
    TRANSFORM,
    TRIM
}
