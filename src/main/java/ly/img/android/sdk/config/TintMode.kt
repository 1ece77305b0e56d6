package ly.img.android.sdk.config

/**
 * How a sticker can be tinted.
 */
enum class TintMode {
    NO_OPTIONS,
    TINT_STICKER,
    INK_STICKER,
    ADJUSTMENT_OPTIONS
}
