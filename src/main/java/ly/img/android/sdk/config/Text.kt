package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Settings of the text tool.
 */
class Text {
    /**
     * The text tool is not part of this editor, so there is nothing to configure.
     */
    fun applyOn(settingsList: StateHandler) {}
}
