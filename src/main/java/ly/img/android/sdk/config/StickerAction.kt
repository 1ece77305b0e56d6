/*
 * Names the sticker toolbar actions as enum constants.
 */
package ly.img.android.sdk.config

/**
 * Sticker toolbar actions.
 */
enum class StickerAction {
    BRIGHTNESS,
    COLOR,
    BLENDMODE,
    CONTRAST,
    SATURATION,
    OPACITY,
    FLIP
}
