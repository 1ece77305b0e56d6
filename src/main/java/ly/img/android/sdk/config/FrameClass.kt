/*
 * Applies a frame configuration to the editor state, setting which frame actions and which frames
 * are shown. The basic frame pack is loaded first as a lookup source. A configured id found there
 * reuses the pack's item, while an unknown id becomes a custom patch frame that is registered in
 * the asset config before it is listed. A null items list puts the whole pack in place, and a
 * configured list always starts with a fixed none frame.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.assets.frame.basic.FramePackBasic
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigFrame
import ly.img.android.R
import ly.img.android.pesdk.ui.panels.items.FrameOption
import ly.img.android.pesdk.ui.panels.items.PanelItem
import ly.img.android.pesdk.ui.util.ItemList
import ly.img.android.pesdk.ui.util.getItem

class FrameClass {
    /**
     * Possible actions that can be applied to the frame.
     */
    var actions: Array<FrameAction>? = null

    /**
     * Frames to be listed; when not set, the default frame pack is used.
     */
    var items: Array<FrameItem>? = null

    fun applyOn(settingsList: StateHandler) {
        try {
            val defaultList = ItemList<PanelItem>()
            // If the frame pack classes are absent, defaultList stays empty, so every configured
            // id takes the custom frame path.
            try {
                val pack = FramePackBasic.getFramePack()
                defaultList.addAll(pack)
            } catch (ignore: NoClassDefFoundError) {
            }


            val assetConfig = settingsList.assetConfig
            val configFrame = settingsList.getState(UiConfigFrame::class.java)

            // Option ids: 3 width, 4 opacity, 5 replace.
            actions?.let { actionList ->
                val list = configFrame.optionList
                // The option list is cleared and rebuilt in the given order only when actions is
                // set; otherwise the existing options stay.
                list.clear()
                actionList.forEach { frameAction ->
                    list.add(when (frameAction) {
                        FrameAction.OPACITY -> FrameOption(4, R.string.pesdk_frame_button_opacity,
                                ImageSource.create(R.drawable.imgly_icon_tool_overlay))
                        FrameAction.REPLACE -> FrameOption(5, R.string.pesdk_frame_button_replace,
                                ImageSource.create(R.drawable.imgly_icon_tool_sticker))
                        FrameAction.WIDTH -> FrameOption(3, R.string.pesdk_frame_button_width,
                                ImageSource.create(R.drawable.imgly_icon_option_align_resize))
                    })
                }
            }
            // Without items the default pack becomes the frame list, which is empty if the pack
            // could not be loaded.
            if (items == null) {
                configFrame.frameList = defaultList
            } else {
                val frameList = configFrame.frameList
                frameList.clear()
                frameList.add(ly.img.android.pesdk.ui.panels.items.FrameItem("imgly_frame_none", R.string.pesdk_frame_button_none,
                        ImageSource.create(R.drawable.imgly_icon_option_frame_none)))
                // A null identifier throws RuntimeException, which the outer catch does not
                // handle, so frames already added stay in the cleared list.
                items?.forEach { configItem ->
                    val id = configItem.identifier ?: throw RuntimeException("Frame must have an id")
                    // The second argument to getItem is passed as true. A match returns the pack's
                    // own item and skips asset registration.
                    var frameItem = defaultList.getItem(id, true)

                    if (frameItem == null) {
                        // Only ids missing from the pack need imageGroups. A null value here
                        // throws, just as a missing id does.
                        val patch = configItem.imageGroups ?: throw RuntimeException("Frame image groups must be non null")
                        val top = patch.top
                        val left = patch.left
                        val right = patch.right
                        val bottom = patch.bottom
                        // Sides that are not configured are passed as null, while layoutMode is
                        // always read.
                        val frameAsset = CustomPatchFrameAsset(
                                configItem.layoutMode.native,
                                top?.native,
                                left?.native,
                                right?.native,
                                bottom?.native
                        )
                        val relativeScale = configItem.relativeScale
                        // The asset is registered under the same id that the list item uses.
                        assetConfig.updateConfigs(true, FrameAsset(id, frameAsset, relativeScale, false))

                        // A null thumbnail URI leaves the item with no image source.
                        frameItem = ly.img.android.pesdk.ui.panels.items.FrameItem(id, configItem.name,
                                configItem.thumbnailURI?.uri?.let {
                                    ImageSource.create(it)
                                }
                        )
                    }
                    frameList.add(frameItem)
                }
            }
        } catch (ignore: NoClassDefFoundError) {
        }
    }
}
