/*
 * Copies a configured list of focus tools into the editor's focus option list, replacing what was
 * there. When items is null, the state is left untouched. Otherwise the list is cleared, each tool
 * becomes a numbered option, and a none option is added if the config left it out. If a needed
 * class is missing at runtime, the update stops silently.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigFocus
import ly.img.android.pesdk.ui.panels.items.FocusOption

class Focus {

    /**
     * Possible types of focus that can be applied to an image.
     */
    var items: Array<FocusTool>? = null

    fun applyOn(settingsList: StateHandler) {
        try {
            if (items != null) {
                val configFocus = settingsList.getState(UiConfigFocus::class.java)
                var hasNone = false
                val list = configFocus.optionList
                list.clear()
                // Option ids: 0 none, 1 radial, 2 mirrored, 3 linear, 4 gaussian.
                items?.forEach { focusOption ->
                    list.add(when (focusOption) {
                        FocusTool.NONE -> {
                            hasNone = true
                            FocusOption(0)
                        }
                        FocusTool.LINEAR -> FocusOption(3)
                        FocusTool.RADIAL -> FocusOption(1)
                        FocusTool.MIRRORED -> FocusOption(2)
                        FocusTool.GAUSSIAN -> FocusOption(4)
                    })
                }
                // For example, items [LINEAR, RADIAL] gives ids 3 and 1, and none is then put at
                // index 0, giving 0, 3, 1. A none that was listed keeps its given position, and
                // duplicates are kept.
                if (!hasNone) {
                    list.add(0, FocusOption(0))
                }
            }
        } catch (ignore: NoClassDefFoundError) {
        }
    }
}
