package ly.img.android.pesdk.assets.sticker.shapes

import ly.img.android.pesdk.ui.panels.items.PanelItem

/**
 * Stand-in for the shape sticker asset pack, a separate module that is not part of this project. Every
 * call acts as if the pack were missing from the class path, as callers expect of an optional pack.
 */
object StickerPackShapes {
    fun getStickerCategory(): PanelItem = absent()

    fun getStickerPack(): Collection<PanelItem> = absent()

    private fun absent(): Nothing = throw NoClassDefFoundError("ly.img.android.pesdk.assets.sticker.shapes.StickerPackShapes")
}
