package ly.img.android.pesdk.ui.activity

import android.app.Activity

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Builder for starting the editor activity.
 */
open class EditorActivityBuilder(activity: Activity?,
                                 activityClass: Class<out Activity>?
) : EditorBuilder(activity!!, activityClass!!) {
  /**
   * Sets the settings list for the editor.
   */
  open fun withSettingsList(settingsList: StateHandler): EditorActivityBuilder {
    // Returns this builder for chaining. A null activity or class throws in the constructor.
    super.setSettingsList(settingsList)
    return this
  }
}
