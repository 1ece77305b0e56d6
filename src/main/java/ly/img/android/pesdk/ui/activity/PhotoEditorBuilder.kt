package ly.img.android.pesdk.ui.activity

import android.app.Activity
import ly.img.android.sdk.PhotoEditorSettingsList

/**
 * Builder for the PhotoEditorSDK editor.
 */
@Suppress("MemberVisibilityCanBePrivate")
open class PhotoEditorBuilder(activity: Activity?) : EditorActivityBuilder(activity, EDITOR_ACTIVITY) {

    /**
     * This function sets the given [settingsList] in the editable state.
     * Settings for the editor are provided with the [settingsList].
     */
    open fun setSettingsList(settingsList: PhotoEditorSettingsList): PhotoEditorBuilder {
        // Returns this builder typed as PhotoEditorBuilder so calls can be chained.
        super.setSettingsList(settingsList)
        return this
    }

    /**
     * This function launches the editor with the configured settings list.
     *
     * @param context The [Activity] in which the result is called in the [Activity.onActivityResult].
     * @param requestCode If >= 0, this code will be returned in onActivityResult() when the activity exits.
     */
    open fun start(context: Activity, requestCode: Int) {
        // Passes an empty permission list; requestCode is handed through unchanged to the launch.
        super.startWithPermissions(EditorBuilder.ActivityLauncher(context), requestCode, arrayOf())
    }

    companion object {
        /**
         * Reference to the [PhotoEditorActivity] class.
         */
        @Suppress("unused", "MemberVisibilityCanBePrivate")
        @JvmField
        val EDITOR_ACTIVITY: Class<out Activity> = PhotoEditorActivity::class.java
    }
}
