/*
 * Holds an editor configuration made of nullable sections and pushes it into a StateHandler
 * through one call to applyOn. Most sections set their own state through their applyOn, while
 * tools, forceCrop, zoom, canvas actions and snapping are handled inline. Snapping and zoom write
 * static fields on the layer classes and on EditorShowState, so their effect is process-wide
 * rather than bound to one handler. Every access to an optional module sits in its own catch of
 * NoClassDefFoundError, so a missing class skips only that setting. The skipIfNotExists helper at
 * the end wraps the same catch.
 */
package ly.img.android.sdk.config

import android.util.Log
import ly.img.android.EditorProduct
import ly.img.android.Feature
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.StickerGlLayer
import ly.img.android.pesdk.backend.layer.TextDesignGlLayer
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigAspect
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.panels.items.DrawableToggleOptionItem
import ly.img.android.pesdk.ui.panels.items.SpaceItem
import ly.img.android.pesdk.ui.panels.items.ToolItem

/**
 * A null section means applyOn leaves that part of the editor as it is. Five sections get default
 * instances in init, so their applyOn runs unless the caller sets them back to null.
 */
class Configuration {


    var theme: String? = null
    /**
     * Null leaves the main menu untouched, while an empty array clears it, because applyOn empties
     * the tool list before refilling it.
     */
    var tools: Array<Tool>? = null
    var filter: FilterClass?
    var frame: FrameClass?
    var overlay: OverlayClass?
    var sticker: StickerClass?
    var text: Text? = null
    var textdesign: Textdesign? = null
    var adjustment: Adjustment? = null
    var brush: Brush? = null
    /**
     * Only an explicit false has an effect, which is clearing the zoom bit; true and null leave
     * the current flags as they are.
     */
    var enableZoom: Boolean? = null
    var export: Export? = null
    var focus: Focus? = null
    /**
     * When true, applyOn defaults transform.allowFreeCrop to false before the transform section is
     * applied.
     */
    var forceCrop: Boolean? = null
    var mainCanvasActions: Array<MainCanvasAction>? = null
    var snapping: Snapping? = null
    var transform: Transform? = null
    var custom: Custom? = null

    /**
     * These defaults make filter, frame, overlay, sticker and text apply even when the caller
     * never sets them.
     */
    init {
        filter = FilterClass()
        frame = FrameClass()
        overlay = OverlayClass()
        sticker = StickerClass()
        text = Text()
    }


    /**
     * Applies this configuration to the given settings.
     *
     * @param settingsList the settings to configure
     */
    fun applyOn(settingsList: StateHandler) {


        // Configure the tools
        try {
            // A local copy lets the compiler smart-cast the mutable property to non-null.
            val tools = this.tools
            if (tools != null) {

                // A tool is kept only if the handler has its feature, and TRIM also needs VESDK
                // mode, so a TRIM entry is dropped in any other mode.
                val menuState = settingsList.getState(UiConfigMainMenu::class.java)

                // Generate output tool list
                val isEnabled = { feature: Feature ->
                    settingsList.hasFeature(feature)
                            && (feature != Feature.TRIM || settingsList.mode == EditorProduct.VESDK)
                }

                // The list is cleared and then refilled in the order of the tools array, so the
                // configuration replaces the menu rather than adding to it.
                val toolItems = menuState.toolList.apply {
                    clear()
                }

                // Each branch yields null when its feature is off, and the trailing ?.let adds
                // only non-null items. A repeated Tool therefore produces a repeated menu item.
                for (name in tools) {
                    when (name) {

                        // Each ToolItem pairs a tool id string with a title resource and an icon
                        // resource.
                        Tool.ADJUSTMENT ->
                            ToolItem(
                                "imgly_tool_adjustment", R.string.pesdk_adjustments_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_adjust)
                            )
                                .takeIf { isEnabled(Feature.ADJUSTMENTS) }

                        Tool.BRUSH ->
                            ToolItem(
                                "imgly_tool_brush", R.string.pesdk_brush_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_brush)
                            )
                                .takeIf { isEnabled(Feature.BRUSH) }

                        Tool.FILTER ->
                            ToolItem(
                                "imgly_tool_filter", R.string.pesdk_filter_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_filters)
                            )
                                .takeIf { isEnabled(Feature.FILTER) }

                        Tool.FOCUS ->
                            ToolItem(
                                "imgly_tool_focus", R.string.pesdk_focus_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_focus)
                            )
                                .takeIf { isEnabled(Feature.FOCUS) }

                        Tool.FRAME ->
                            ToolItem(
                                "imgly_tool_frame", R.string.pesdk_frame_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_frame)
                            )
                                .takeIf { isEnabled(Feature.FRAME) }

                        Tool.OVERLAY ->
                            ToolItem(
                                "imgly_tool_overlay", R.string.pesdk_overlay_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_overlay)
                            )
                                .takeIf { isEnabled(Feature.OVERLAY) }

                        // The id here ends in "_selection" rather than following the plain tool
                        // name.
                        Tool.STICKER ->
                            ToolItem(
                                "imgly_tool_sticker_selection", R.string.pesdk_sticker_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_sticker)
                            )
                                .takeIf { isEnabled(Feature.STICKER) }

                        Tool.TEXT ->
                            ToolItem(
                                "imgly_tool_text", R.string.pesdk_text_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_text)
                            )
                                .takeIf { isEnabled(Feature.TEXT) }

                        Tool.TEXTDESIGN ->
                            ToolItem(
                                "imgly_tool_text_design", R.string.pesdk_textDesign_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_text_design)
                            )
                                .takeIf { isEnabled(Feature.TEXT_DESIGN) }

                        Tool.TRANSFORM ->
                            ToolItem(
                                "imgly_tool_transform", R.string.pesdk_transform_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_transform)
                            )
                                .takeIf { isEnabled(Feature.TRANSFORM) }

                        // Its title comes from a vesdk string resource, and isEnabled also
                        // requires EditorProduct.VESDK.
                        Tool.TRIM ->
                            ToolItem(
                                "imgly_tool_trim", R.string.vesdk_video_trim_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_trim)
                            )
                                .takeIf { isEnabled(Feature.TRIM) }

                    }
                        ?.let(toolItems::add)
                }
            }
        } catch (e: NoClassDefFoundError) {
            // Class not included
        }


        // transform
        if (forceCrop == true) {
            try {
                // This sets the crop mode on the aspect state so the tool is shown always.
                settingsList.getState(UiConfigAspect::class.java).forceCropMode = UiConfigAspect.ForceCrop.SHOW_TOOL_ALWAYS
                val transformToolDescription = transform
                // An explicit allowFreeCrop of true or false is kept; only an unset value becomes
                // false. If transform is null, nothing is defaulted.
                if (transformToolDescription != null && transformToolDescription.allowFreeCrop == null) {
                    transformToolDescription.allowFreeCrop = false
                }
            } catch (e: NoClassDefFoundError) {
                // Class not included
            }

        }
        // This must run after the forceCrop block so that the defaulted allowFreeCrop is part of
        // what the transform section applies.
        transform?.applyOn(settingsList)

        adjustment?.applyOn(settingsList)

        brush?.applyOn(settingsList)

        // Zoom: clear the zoom bit
        if (enableZoom == false) {
            try {
                // Bit value 2 is cleared with xor only when it is set, because xor on a clear bit
                // would set it. For example, flags 7 become 5, while flags 5 stay 5.
                if ((EditorShowState.interactionFlags and 2) == 2) {
                    EditorShowState.interactionFlags = EditorShowState.interactionFlags xor 2
                }
            } catch (e: NoClassDefFoundError) {
                // Class not included
            }
        }

        // Export
        (export ?: Export()).applyOn(settingsList) // always applied

        // Like filter, the export section above is never skipped: when export is null, a newly
        // built Export is applied in its place.
        filter?.applyOn(settingsList)

        // focus
        focus?.applyOn(settingsList)

        // frame
        frame?.applyOn(settingsList)

        // Main canvas actions
        mainCanvasActions?.let { actions ->

            try {
                // Two groups are added to quickOptionsList: an empty one, then undo (id 0) and
                // redo (id 1). Each button is null unless its action is listed. Unlike the tool
                // list, this list is not cleared first.
                settingsList.getState(UiConfigMainMenu::class.java).apply {
                    SpaceItem.addGroups(list = quickOptionsList, groups = listOf(listOf(), listOf(
                        DrawableToggleOptionItem(
                            0,
                            R.drawable.imgly_icon_undo,
                            false
                        ).takeIf { MainCanvasAction.UNDO in actions },
                        DrawableToggleOptionItem(
                            1,
                            R.drawable.imgly_icon_redo,
                            false
                        ).takeIf { MainCanvasAction.REDO in actions }
                    )))
                }
            } catch (e: NoClassDefFoundError) {
                // Class not included
            }

        }


        // overlay
        overlay?.applyOn(settingsList)



        // snapping
        snapping?.let {

            // rotation
            it.rotation.let {

                // Disable rotation snapping
                @Suppress("ReplaceCallWithBinaryOperator")
                if (it?.enabled?.equals(false) == true) {
                    // Only an explicit enabled == false reaches this branch. A null enabled or a
                    // null rotation falls to the else branch. Each layer class gets its own try,
                    // so a missing class does not skip the others.
                    try {
                        TextGlLayer.SORTED_ROTATION_SNAP_POINTS = FloatArray(0)
                    } catch (e: NoClassDefFoundError) {
                    }
                    try {
                        StickerGlLayer.SORTED_ROTATION_SNAP_POINTS = FloatArray(0)
                    } catch (e: NoClassDefFoundError) {
                    }
                    try {
                        TextDesignGlLayer.SORTED_ROTATION_SNAP_POINTS = FloatArray(0)
                    } catch (e: NoClassDefFoundError) {
                    }

                } else {

                    // set angles
                    it?.snapToAngles?.let {
                        // The angles are copied in their given order and are not sorted here. The
                        // same array instance is then assigned to all three layer classes.
                        val floatArray = FloatArray(it.size)
                        it.forEachIndexed { i, angle ->
                            floatArray[i] = angle
                        }
                        try {
                            TextGlLayer.SORTED_ROTATION_SNAP_POINTS = floatArray
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            StickerGlLayer.SORTED_ROTATION_SNAP_POINTS = floatArray
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            TextDesignGlLayer.SORTED_ROTATION_SNAP_POINTS = floatArray
                        } catch (e: NoClassDefFoundError) {
                        }
                    }

                    // set threshold
                    it?.threshold?.let {
                        // The position threshold below writes the same SNAP_RANGE_IN_DP fields
                        // later, so it wins when both are set. For example, rotation 20 and
                        // position 10 end as 10.
                        try {
                            TextGlLayer.SNAP_RANGE_IN_DP = it
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            StickerGlLayer.SNAP_RANGE_IN_DP = it
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            TextDesignGlLayer.SNAP_RANGE_IN_DP = it
                        } catch (e: NoClassDefFoundError) {
                        }
                    }
                }
            }


            // Position
            it.position.let {

                // Disable position snapping
                @Suppress("ReplaceCallWithBinaryOperator")
                if (it?.enabled?.equals(false) == true) {
                    // Disabling position snapping writes NaN into all four paddings of each layer
                    // class. The center flags and threshold are left unchanged.
                    try {
                        TextGlLayer.SNAP_PADDING_TOP = Float.NaN
                        TextGlLayer.SNAP_PADDING_LEFT = Float.NaN
                        TextGlLayer.SNAP_PADDING_RIGHT = Float.NaN
                        TextGlLayer.SNAP_PADDING_BOTTOM = Float.NaN
                    } catch (e: NoClassDefFoundError) {
                    }

                    try {
                        StickerGlLayer.SNAP_PADDING_TOP = Float.NaN
                        StickerGlLayer.SNAP_PADDING_LEFT = Float.NaN
                        StickerGlLayer.SNAP_PADDING_RIGHT = Float.NaN
                        StickerGlLayer.SNAP_PADDING_BOTTOM = Float.NaN
                    } catch (e: NoClassDefFoundError) {
                    }
                    try {
                        TextDesignGlLayer.SNAP_PADDING_TOP = Float.NaN
                        TextDesignGlLayer.SNAP_PADDING_LEFT = Float.NaN
                        TextDesignGlLayer.SNAP_PADDING_RIGHT = Float.NaN
                        TextDesignGlLayer.SNAP_PADDING_BOTTOM = Float.NaN
                    } catch (e: NoClassDefFoundError) {
                    }
                } else {

                    // set snap top
                    if (it?.snapToTop?.isNaN() != true) {
                        // The guard passes when snapToTop is null or a number, and also when
                        // position itself is null. A null becomes NaN, so a snapping section
                        // without a position writes NaN to the top padding. An explicit NaN fails
                        // the guard, and the previous static value stays.
                        it?.snapToTop.let {
                            val snapToTop = it ?: Float.NaN
                            try {
                                TextGlLayer.SNAP_PADDING_TOP = snapToTop
                            } catch (e: NoClassDefFoundError) {
                            }
                            try {
                                StickerGlLayer.SNAP_PADDING_TOP = snapToTop
                            } catch (e: NoClassDefFoundError) {
                            }
                            try {
                                TextDesignGlLayer.SNAP_PADDING_TOP = snapToTop
                            } catch (e: NoClassDefFoundError) {
                            }
                        }
                    }

                    // set snap left
                    if (it?.snapToLeft?.isNaN() != true) {
                        // This follows the same rule as top: null writes NaN, an explicit NaN
                        // writes nothing, and any other value is copied to all three layer
                        // classes.
                        it?.snapToLeft.let {
                            val snapToLeft = it ?: Float.NaN
                            try {
                                TextGlLayer.SNAP_PADDING_LEFT = snapToLeft
                            } catch (e: NoClassDefFoundError) {
                            }
                            try {
                                StickerGlLayer.SNAP_PADDING_LEFT = snapToLeft
                            } catch (e: NoClassDefFoundError) {
                            }
                            try {
                                TextDesignGlLayer.SNAP_PADDING_LEFT = snapToLeft
                            } catch (e: NoClassDefFoundError) {
                            }
                        }
                    }

                    // set snap right
                    if (it?.snapToRight?.isNaN() != true) {
                        // This follows the same null-versus-NaN rule as top and left, applied to
                        // the right padding.
                        it?.snapToRight.let {
                            val snapToRight = it ?: Float.NaN
                            try {
                                TextGlLayer.SNAP_PADDING_RIGHT = snapToRight
                            } catch (e: NoClassDefFoundError) {
                            }
                            try {
                                StickerGlLayer.SNAP_PADDING_RIGHT = snapToRight
                            } catch (e: NoClassDefFoundError) {
                            }
                            try {
                                TextDesignGlLayer.SNAP_PADDING_RIGHT = snapToRight
                            } catch (e: NoClassDefFoundError) {
                            }
                        }
                    }

                    // set snap bottom
                    if (it?.snapToBottom?.isNaN() != true) {
                        // This follows the same null-versus-NaN rule, applied to the bottom
                        // padding.
                        it?.snapToBottom.let {
                            val snapToBottom = it ?: Float.NaN
                            try {
                                TextGlLayer.SNAP_PADDING_BOTTOM = snapToBottom
                            } catch (e: NoClassDefFoundError) {
                            }
                            try {
                                StickerGlLayer.SNAP_PADDING_BOTTOM = snapToBottom
                            } catch (e: NoClassDefFoundError) {
                            }
                            try {
                                TextDesignGlLayer.SNAP_PADDING_BOTTOM = snapToBottom
                            } catch (e: NoClassDefFoundError) {
                            }
                        }
                    }

                    // set snap center
                    it?.snapToHorizontalCenter?.let {
                        // The center flags are written only when given and are not reset when
                        // absent, unlike the paddings above.
                        try {
                            TextGlLayer.SNAP_TO_HORIZONTAL_CENTER = it
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            StickerGlLayer.SNAP_TO_HORIZONTAL_CENTER = it
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            TextDesignGlLayer.SNAP_TO_HORIZONTAL_CENTER = it
                        } catch (e: NoClassDefFoundError) {
                        }
                    }

                    // set snap middle
                    it?.snapToVerticalCenter?.let {
                        // This follows the same rule as the horizontal flag: it is written only
                        // when non-null and left unchanged otherwise.
                        try {
                            TextGlLayer.SNAP_TO_VERTICAL_CENTER = it
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            StickerGlLayer.SNAP_TO_VERTICAL_CENTER = it
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            TextDesignGlLayer.SNAP_TO_VERTICAL_CENTER = it
                        } catch (e: NoClassDefFoundError) {
                        }
                    }

                    // set threshold
                    it?.threshold?.let {
                        // This runs after the rotation threshold, so this value is the one that
                        // remains in SNAP_RANGE_IN_DP.
                        try {
                            TextGlLayer.SNAP_RANGE_IN_DP = it
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            StickerGlLayer.SNAP_RANGE_IN_DP = it
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            TextDesignGlLayer.SNAP_RANGE_IN_DP = it
                        } catch (e: NoClassDefFoundError) {
                        }
                    }
                }
            }
        }

        // sticker
        sticker?.applyOn(settingsList)

        // text
        text?.applyOn(settingsList)

        // text design
        textdesign?.applyOn(settingsList)


        // theme
        theme?.let {
            // A theme is only logged and has no effect on the handler.
            Log.i("ConfigLoader", "Runtime Themes not supported in the Android SDK")
        }
    }

}

/**
 * Helper method to skip if class not exists.
 *
 * @param block A lambda call to run a code block!.
 * @return The result of the code block or `null` if the class can't be found or `null` if the
 * block really returns null.
 */
inline fun <T> skipIfNotExists(block: () -> T?): T? = try {
    // Because the function is inline, the block is expanded at the call site, and a return inside
    // it leaves the caller.
    block()
} catch (e: NoClassDefFoundError) {
    // Only NoClassDefFoundError is caught, and any other throwable propagates. A null result can
    // mean either a missing class or a block that returned null.
    null
}
