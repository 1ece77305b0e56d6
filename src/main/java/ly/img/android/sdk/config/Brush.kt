package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Settings of the brush tool.
 */
class Brush {
    /**
     * The brush tool is not part of this editor, so there is nothing to configure.
     */
    fun applyOn(settingsList: StateHandler) {}
}
