package ly.img.android.pesdk.ui.panels.items

/**
 * An option of the sticker toolbar, e.g. 5 flip, 10 blend mode, 11 opacity, 12 brightness,
 * 13 contrast, 14 saturation.
 */
typealias StickerOption = QuickOptionItem
