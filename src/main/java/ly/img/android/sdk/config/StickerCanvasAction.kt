package ly.img.android.sdk.config

/**
 * Sticker actions in the quick menu on the canvas.
 */
enum class StickerCanvasAction {
    ADD,
    DELETE,
    FLIP,
    BRINGTOFRONT,
    UNDO,
    REDO
}
