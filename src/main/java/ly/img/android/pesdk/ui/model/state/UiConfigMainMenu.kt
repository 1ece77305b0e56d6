/*
 * Holds the editor's main menu state as ImglySettings values: the tool list, the quick-option bar
 * and an optional initial tool name. updateLockStates fills an empty tool list with one ToolItem
 * per supported Feature, in a fixed order, and adds trim only for the VESDK product.
 * resolveInitialTool decides which tool opens first. When no initial tool is set and transform is
 * supported, the crop mode in UiConfigAspect may force the transform tool; otherwise the stored
 * name is returned. All values use RevertStrategy.NONE.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.EditorProduct
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.all.R
import ly.img.android.pesdk.ui.panels.items.BaseOptionItem
import ly.img.android.pesdk.ui.panels.items.DrawableToggleOptionItem
import ly.img.android.pesdk.ui.panels.items.FlexibleSpaceItem
import ly.img.android.pesdk.ui.panels.items.ToolItem
import ly.img.android.pesdk.ui.util.ItemList
import ly.img.android.pesdk.utils.ObservableList

/**
 * This model configures the main menu of the editor: the tools in [toolList] and the
 * options in [quickOptionsList].
 */
class UiConfigMainMenu @JvmOverloads constructor(parcel: Parcel? = null)
    : ImglySettings(parcel), Parcelable {

    /**
     * Name of the tool to open first; when it is null, resolveInitialTool may choose transform on
     * its own.
     */
    private var initialToolValue: String? by ValueSetting(null, String::class.java, RevertStrategy.NONE, true)

    /**
     * This list [ItemList] holds the [ToolItem]s of the main menu.
     * When the list is empty, default [ToolItem]s are added for the supported features.
     */
    var toolList: ItemList<ToolItem> by ValueSetting(ItemList(), ItemList::class.java, RevertStrategy.NONE, true)
    /**
     * Default bar: a flexible space, then undo and redo toggles with ids 0 and 1, both starting
     * off. The options are controls, not a change, so undo leaves them (NONE).
     */
    var quickOptionsList: ObservableList<BaseOptionItem> by ValueSetting(ObservableList<BaseOptionItem>().apply {
        add(FlexibleSpaceItem(1))
        add(DrawableToggleOptionItem(0, R.drawable.imgly_icon_undo, false))
        add(DrawableToggleOptionItem(1, R.drawable.imgly_icon_redo, false))
    }, ObservableList::class.java, RevertStrategy.NONE, true)

    /**
     * Always reports no values, whatever the lists hold.
     */
    override fun hasValues(): Boolean {
        return false
    }

    fun resolveInitialTool(): String? {
        // check if crop mode require forcing crop tool
        try {
            // An explicit initialToolValue always wins; without TRANSFORM support the stored
            // value, which may be null, is returned unchanged.
            if(initialToolValue == null && supports(Feature.TRANSFORM)) {
                // If loading UiConfigAspect or TransformSettings throws NoClassDefFoundError, the
                // catch below makes the method return the stored value.
                when (getStateModel(UiConfigAspect::class.java).forceCropMode) {
                    // Opens transform only when TransformSettings reports the crop as unmatched;
                    // otherwise control falls through to the stored value, which is null on this
                    // path.
                    UiConfigAspect.ForceCrop.SHOW_TOOL_WHEN_CROP_UNMATCHED -> {
                        if (getStateModel(TransformSettings::class.java).isCropUnmatched()) {
                            return TRANSFORM_TOOL_NAME
                        }
                    }
                    // Opens transform whatever the current crop is.
                    UiConfigAspect.ForceCrop.SHOW_TOOL_ALWAYS -> {
                        return TRANSFORM_TOOL_NAME
                    }
                    UiConfigAspect.ForceCrop.SHOW_TOOL_NEVER -> {}
                }
            }
        } catch (err: NoClassDefFoundError) {
            // ignored, fall back to the configured value
        }

        // Reached when no forcing applied, including SHOW_TOOL_NEVER, a matched crop and a preset
        // initial tool.
        return initialToolValue
    }

    /**
     * Defaults are added only while the list is still empty after the super call, so a tool list
     * set by the app is left alone and repeated calls do not add tools twice.
     */
    override fun updateLockStates() {
        super.updateLockStates()
        if (toolList.size == 0) {
            // Trim is added only for VESDK, so any other product gets no trim tool even when TRIM
            // is supported.
            if(supports(Feature.TRIM) && EditorProduct.VESDK == product)
                toolList.add(ToolItem("imgly_tool_trim", R.string.vesdk_video_trim_title_name, ly.img.android.pesdk.backend.decoder.ImageSource.create(R.drawable.imgly_icon_tool_trim)))
            // Tools are appended in the order of these checks; e.g. with only TRANSFORM and TEXT
            // supported, the list is transform then text.
            if (supports(Feature.TRANSFORM))
                toolList.add(ToolItem(TRANSFORM_TOOL_NAME, R.string.pesdk_transform_title_name, ly.img.android.pesdk.backend.decoder.ImageSource.create(R.drawable.imgly_icon_tool_transform)))
            if (supports(Feature.FILTER))
                toolList.add(ToolItem("imgly_tool_filter", R.string.pesdk_filter_title_name, ly.img.android.pesdk.backend.decoder.ImageSource.create(R.drawable.imgly_icon_tool_filters)))
            if (supports(Feature.ADJUSTMENTS))
                toolList.add(ToolItem("imgly_tool_adjustment", R.string.pesdk_adjustments_title_name, ly.img.android.pesdk.backend.decoder.ImageSource.create(R.drawable.imgly_icon_tool_adjust)))
            if (supports(Feature.FOCUS))
                toolList.add(ToolItem("imgly_tool_focus", R.string.pesdk_focus_title_name, ly.img.android.pesdk.backend.decoder.ImageSource.create(R.drawable.imgly_icon_tool_focus)))
            if (supports(Feature.STICKER))
                toolList.add(ToolItem("imgly_tool_sticker_selection", R.string.pesdk_sticker_title_name, ly.img.android.pesdk.backend.decoder.ImageSource.create(R.drawable.imgly_icon_tool_sticker)))
            if (supports(Feature.TEXT))
                toolList.add(ToolItem("imgly_tool_text", R.string.pesdk_text_title_name, ly.img.android.pesdk.backend.decoder.ImageSource.create(R.drawable.imgly_icon_tool_text)))
            if (supports(Feature.TEXT_DESIGN))
                toolList.add(ToolItem("imgly_tool_text_design", R.string.pesdk_textDesign_title_name, ly.img.android.pesdk.backend.decoder.ImageSource.create(R.drawable.imgly_icon_tool_text_design)))
            if (supports(Feature.OVERLAY))
                toolList.add(ToolItem("imgly_tool_overlay", R.string.pesdk_overlay_title_name, ly.img.android.pesdk.backend.decoder.ImageSource.create(R.drawable.imgly_icon_tool_overlay)))
            if (supports(Feature.FRAME))
                toolList.add(ToolItem("imgly_tool_frame", R.string.pesdk_frame_title_name, ly.img.android.pesdk.backend.decoder.ImageSource.create(R.drawable.imgly_icon_tool_frame)))
            if (supports(Feature.BRUSH))
                toolList.add(ToolItem("imgly_tool_brush", R.string.pesdk_brush_title_name, ly.img.android.pesdk.backend.decoder.ImageSource.create(R.drawable.imgly_icon_tool_brush)))
        }
    }


    companion object {
        /**
         * Shared by the default tool list and resolveInitialTool, so the forced tool matches the
         * id added in updateLockStates.
         */
        private val TRANSFORM_TOOL_NAME = "imgly_tool_transform"
        /**
         * Required for parcelable
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigMainMenu> = object : Parcelable.Creator<UiConfigMainMenu> {
            // Delegates to the Parcel constructor, which hands the parcel to ImglySettings.
            override fun createFromParcel(source: Parcel) = UiConfigMainMenu(source)
            override fun newArray(size: Int): Array<out UiConfigMainMenu?> = arrayOfNulls(size)
        }
    }
}
