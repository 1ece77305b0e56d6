/*
 * Turns this sticker configuration into editor state when applyOn is called with a StateHandler.
 * It first collects built-in categories and sticker items from the emoticon, shape and animated
 * packs, skipping any pack whose classes cannot be loaded. It then writes into UiConfigSticker the
 * color list, toolbar options, canvas quick options and sticker category lists. It also sets the
 * default personal sticker tint mode on ImageStickerAsset. A null property leaves its matching
 * state untouched, except categories, where null selects the built-in category list; custom
 * stickers missing from the packs are registered in the AssetConfig before their list items are
 * built.
 */
package ly.img.android.sdk.config

import android.util.Log
import ly.img.android.EditorProduct
import ly.img.android.R
import ly.img.android.model.config.asset.base.ColorAsset
import ly.img.android.pesdk.assets.sticker.animated.StickerPackAnimated
import ly.img.android.pesdk.assets.sticker.emoticons.StickerPackEmoticons
import ly.img.android.pesdk.assets.sticker.shapes.StickerPackShapes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset.OPTION_MODE
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.items.DrawableToggleOptionItem
import ly.img.android.pesdk.ui.panels.items.PanelItem
import ly.img.android.pesdk.ui.panels.items.QuickOptionItem
import ly.img.android.pesdk.ui.panels.items.SpaceItem
import ly.img.android.pesdk.ui.panels.items.TitleItem
import ly.img.android.pesdk.ui.panels.items.ColorOptionItem
import ly.img.android.pesdk.ui.panels.items.ImageStickerItem
import ly.img.android.pesdk.ui.panels.items.PersonalStickerAddItem
import ly.img.android.pesdk.ui.panels.items.StickerCategoryItem
import ly.img.android.pesdk.ui.panels.items.StickerColorOption
import ly.img.android.pesdk.ui.panels.items.StickerOption
import ly.img.android.pesdk.ui.util.ItemList
import ly.img.android.pesdk.ui.util.findItem
import ly.img.android.pesdk.ui.util.getItem

@Suppress("CanBeVal", "MemberVisibilityCanBePrivate")
/**
 * All settings for the sticker.
 */
class StickerClass {

    /**
     * All available actions that can be applied on a sticker via the toolbar.
     */
    var actions: Array<StickerAction>? = null

    /**
     * All available actions that can be applied on a sticker via the quick menu on canvas.
     */
    var canvasActions: Array<StickerCanvasAction>? = null

    /**
     * This property allows developers to group stickers for easier presentation.
     *
     * Grouping of stickers is done through the `categories` array.
     * If not set all stickers are grouped into pre-defined categories.
     */
    var categories: Array<StickerCategoryClass>? = null

    /**
     * All available colors that can be applied on a sticker.
     */
    var colors: Array<ColorPalette>? = null

    /**
     * If set the personal stickers mode is set for all personal stickers.
     */
    var defaultPersonalStickerTintMode: TintMode? = null

    /**
     * The personal stickers can be enabled or disabled.
     */
    var personalStickers: Boolean? = null

    /**
     * Builds the lookup pools first, because the category step at the end needs them to resolve
     * identifiers. After that it applies each configured property to the UiConfigSticker state in
     * turn.
     */
    fun applyOn(settingsList: StateHandler) {
        // A NoClassDefFoundError anywhere below is swallowed here, so the whole method then
        // returns without finishing. RuntimeExceptions thrown for invalid config are not caught
        // and reach the caller.
        try {
            // stickerCategories always holds every loadable pack and serves only as a lookup pool
            // for custom categories. categoryList is the default list shown when categories is
            // null.
            val stickerCategories = ItemList<PanelItem>()
            val categoryList = ItemList<PanelItem>()
            // Each pack has its own try, so a pack that is not on the classpath is skipped without
            // dropping the others.
            try {
                stickerCategories.add(StickerPackEmoticons.getStickerCategory())
                categoryList.add(StickerPackEmoticons.getStickerCategory())
            } catch (e: NoClassDefFoundError) {
            }
            try {
                stickerCategories.add(StickerPackShapes.getStickerCategory())
                categoryList.add(StickerPackShapes.getStickerCategory())
            } catch (e: NoClassDefFoundError) {
            }
            try {
                stickerCategories.add(StickerPackAnimated.getStickerCategory())
                // Animated stickers always join the lookup pool, but they appear in the default
                // list only in VESDK mode.
                if (settingsList.mode == EditorProduct.VESDK) {
                    categoryList.add(StickerPackAnimated.getStickerCategory())
                }
            } catch (e: NoClassDefFoundError) {
            }

            // Flat pool of all built-in sticker items, searched by identifier when a custom
            // category names a sticker.
            val stickers: ItemList<PanelItem> = ItemList()
            try {
                stickers.addAll(StickerPackEmoticons.getStickerPack())
            } catch (e: NoClassDefFoundError) {
            }
            try {
                stickers.addAll(StickerPackShapes.getStickerPack())
            } catch (e: NoClassDefFoundError) {
            }
            try {
                stickers.addAll(StickerPackAnimated.getStickerPack())
            } catch (e: NoClassDefFoundError) {
            }

            settingsList.getState(UiConfigSticker::class.java).let { settingsModel ->
                colors?.also { colorArray ->
                    settingsModel.stickerColorList.also { colorItemList ->
                        colorItemList.clear()
                        // The title comes first, then one option per palette entry in array order.
                        // An entry without a color value throws after the list was already
                        // cleared.
                        colorItemList.add(TitleItem(R.string.pesdk_common_title_pipettableColor))
                        colorArray.forEach { color ->
                            colorItemList.add(ColorOptionItem(color.name, ColorAsset(
                                    color.color?.value
                                            ?: throw RuntimeException("Sticker color value is not defined")
                            )))
                        }
                    }
                }

                // Writes a class-level field on ImageStickerAsset rather than a value in
                // settingsModel, so the mode is not held per state.
                this.defaultPersonalStickerTintMode?.also { tintMode ->
                    ImageStickerAsset.PERSONAL_STICKER_OPTION_MODE = when (tintMode) {
                        TintMode.NO_OPTIONS -> OPTION_MODE.NO_OPTIONS
                        TintMode.TINT_STICKER -> OPTION_MODE.TINT_STICKER
                        TintMode.INK_STICKER -> OPTION_MODE.INK_STICKER
                        TintMode.ADJUSTMENT_OPTIONS -> OPTION_MODE.ADJUSTMENT_OPTIONS
                    }
                }

                // The toolbar list is cleared and rebuilt in the order of the actions array.
                // Duplicate actions produce duplicate items.
                this.actions?.also { actions ->
                    settingsModel.optionList.also { toolbarItems ->
                        toolbarItems.clear()
                        actions.forEach { action ->
                            // A null result means nothing more is added for this action.
                            when (action) {
                                StickerAction.BRIGHTNESS -> StickerOption(12)
                                // COLOR contributes two items: id 2 is added here, and id 1 is
                                // returned and added by the also below. The toolbar therefore gets
                                // 2, then 1.
                                StickerAction.COLOR -> {
                                    toolbarItems.add(StickerColorOption(2, 0))
                                    StickerColorOption(1, 0)
                                }

                                StickerAction.BLENDMODE -> StickerOption(10)
                                StickerAction.CONTRAST -> StickerOption(13)
                                StickerAction.SATURATION -> StickerOption(14)
                                StickerAction.OPACITY -> StickerOption(11)
                                // FLIP adds its own item and returns null so the shared also does
                                // not add it a second time.
                                StickerAction.FLIP -> {
                                    toolbarItems.add(StickerOption(5))
                                    null
                                }

                                else -> null
                            }?.also { item ->
                                toolbarItems.add(item)
                            }
                        }
                    }
                }


                // Three fixed groups in a fixed order. takeIf turns each item whose action is
                // absent into null. For example, [ADD, UNDO] yields (add, null), (null, null),
                // (undo, null).
                canvasActions?.also { actions ->
                    SpaceItem.addGroups(list = settingsModel.quickOptionList, groups = listOf(
                            listOf(
                                    QuickOptionItem(0, R.string.pesdk_sticker_button_add, ImageSource.create(R.drawable.imgly_icon_add)).takeIf { actions.contains(StickerCanvasAction.ADD) },
                                    QuickOptionItem(7, R.string.pesdk_sticker_button_delete, ImageSource.create(R.drawable.imgly_icon_delete)).takeIf { actions.contains(StickerCanvasAction.DELETE) }),
                            listOf(
                                    QuickOptionItem(3, R.string.pesdk_sticker_button_flipH, ImageSource.create(R.drawable.imgly_icon_horizontal_flip)).takeIf { actions.contains(StickerCanvasAction.FLIP) },
                                    QuickOptionItem(6, R.string.pesdk_sticker_button_bringToFront, ImageSource.create(R.drawable.imgly_icon_to_front)).takeIf { actions.contains(StickerCanvasAction.BRINGTOFRONT) }),
                            listOf(
                                    DrawableToggleOptionItem(9, R.drawable.imgly_icon_undo, false).takeIf { actions.contains(StickerCanvasAction.UNDO) },
                                    DrawableToggleOptionItem(8, R.drawable.imgly_icon_redo, false).takeIf { actions.contains(StickerCanvasAction.REDO) }))
                    )
                }

                // Copied into a local val so the else branch can use it as non-null.
                val categories = this.categories
                if (categories == null) {
                    // Default branch: stickerLists is replaced by categoryList rather than
                    // cleared. When personalStickers is true, the add item is inserted at index 0.
                    settingsModel.stickerLists = categoryList.also { categoryList ->
                        if (this.personalStickers == true) categoryList.add(0, PersonalStickerAddItem())
                    }
                } else {
                    // Custom branch: the existing list is cleared, and the personal add item goes
                    // first when enabled. Categories then follow in config order.
                    settingsList.assetConfig.also { config: AssetConfig ->
                        settingsModel.stickerLists.also { stickerLists ->
                            stickerLists.clear()
                            if (this.personalStickers == true) stickerLists.add(PersonalStickerAddItem())
                            // A category without an identifier throws RuntimeException, leaving
                            // stickerLists partly built.
                            categories.forEach { scc ->
                                var id = scc.identifier
                                        ?: throw RuntimeException("Sticker category must have an id")
                                // Looks up a built-in category with the same id. The result may be
                                // null, and that null is handled in both branches below.
                                val categoryItem = stickerCategories.getItem(id, true)
                                // With items, a new category is built from the configured items.
                                // Without items, the built-in category is reused as is, or skipped
                                // with a log entry when no such id exists.
                                if (scc.items != null) {
                                    // Each item reuses a built-in ImageStickerItem with the same
                                    // identifier when one exists. Otherwise a new asset is
                                    // registered and a new item is created for it.
                                    val items = scc.items!!.map { sc ->
                                        (stickers.findItem(sc.identifier) as? ImageStickerItem)
                                                ?: run {
                                                    // The asset is registered before the item is
                                                    // created, so the item's identifier matches an entry
                                                    // in the asset config. A null identifier fails at
                                                    // the !! and a missing stickerURI throws
                                                    // RuntimeException.
                                                    config.updateConfigs(true,
                                                            ImageStickerAsset(sc.identifier!!,
                                                                    sc.stickerURI?.uri?.let { ImageSource.create(it) }
                                                                            ?: throw RuntimeException("Sticker stickerURI is missing"),
                                                                    sc.tintMode.let {
                                                                        // A sticker without a tintMode gets NO_OPTIONS. The
                                                                        // defaultPersonalStickerTintMode set above is not
                                                                        // used here.
                                                                        when (it) {
                                                                            null -> OPTION_MODE.NO_OPTIONS
                                                                            TintMode.NO_OPTIONS -> OPTION_MODE.NO_OPTIONS
                                                                            TintMode.TINT_STICKER -> OPTION_MODE.TINT_STICKER
                                                                            TintMode.INK_STICKER -> OPTION_MODE.INK_STICKER
                                                                            TintMode.ADJUSTMENT_OPTIONS -> OPTION_MODE.ADJUSTMENT_OPTIONS
                                                                        }
                                                                    }
                                                            ))
                                                    // The thumbnail falls back to the sticker URI when
                                                    // no thumbnail URI is given.
                                                    ImageStickerItem(sc.identifier,
                                                            sc.name,
                                                            sc.thumbnailURI?.uri?.let { ImageSource.create(it) }
                                                                    ?: sc.stickerURI?.uri?.let { ImageSource.create(it) })
                                                }
                                    }
                                    // Id, name and icon prefer the built-in category when one was
                                    // found. The icon then falls back to the category thumbnail,
                                    // then to the first configured sticker that has a thumbnail
                                    // URI, and finally to the broken-file drawable.
                                    stickerLists.add(StickerCategoryItem(
                                            categoryItem?.id ?: id,
                                            categoryItem?.getName() ?: scc.name,
                                            categoryItem?.icon
                                                    ?: scc.thumbnailURI?.uri?.let { ImageSource.create(it) }
                                                    ?: ImageSource.create(scc.items?.firstOrNull { s -> s.thumbnailURI?.uri != null }?.thumbnailURI?.uri)
                                                    ?: ImageSource.create(R.drawable.imgly_broken_or_missing_file),
                                            items
                                    ))
                                } else {
                                    // An unknown id with no items adds nothing and only logs at
                                    // info level.
                                    if (categoryItem == null) Log.i("ConfigLoader", "Does not found sticker category with id $id")
                                    else stickerLists.add(categoryItem)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: NoClassDefFoundError) {
        }
    }
}
