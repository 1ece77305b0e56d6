/*
 * Wraps an Intent aimed at an editor activity and uses it to carry the editor's whole
 * configuration. The settings StateHandler is stored in a Bundle extra keyed by
 * SettingsKey.SETTINGS_LIST, and the broadcast name and permission are read back from string
 * extras. startWithPermissions first drops the permissions already granted. It then either
 * launches the intent at once or asks PermissionHelper and launches from its granted callback, and
 * ActivityLauncher hides which host performs the launch. The builder parcels itself by writing
 * only its intent, and CREATOR rebuilds it as the private ParcelableEditorBuilder, so a restored
 * builder keeps the intent but not its concrete subclass.
 */
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.util.PermissionHelper
import ly.img.android.result.EditorResult

/**
 * Base EditorBuilder class.
 *
 * You should use a editor implementation of [EditorBuilder], like [VideoEditorBuilder]
 * or [PhotoEditorBuilder].
 */
@Suppress("MemberVisibilityCanBePrivate")
abstract class EditorBuilder : Parcelable {

  /**
   * The only state of the builder: every setter writes into this intent and writeToParcel copies
   * only it.
   */
  private var intent: Intent

  /**
   * Inits [EditorBuilder] from a intent of activity.
   */
  protected constructor(activity: Activity, activityClass: Class<out Activity>) {
    // Targets the given activity class explicitly, with the calling activity as the Context.
    intent = Intent(activity, activityClass)
  }

  /**
   * Inits [EditorBuilder] with a intent.
   */
  protected constructor(intent: Intent) {
    this.intent = intent
  }

  /**
   * Inits [EditorBuilder] from [Parcel].
   */
  protected constructor(parcel: Parcel) {
    // Reads back the single parcelable that writeToParcel wrote; the !! turns an absent intent
    // into a NullPointerException here.
    intent = parcel.readParcelable(Intent::class.java.classLoader)!!
  }

  /**
   * Gets the broadcast name stored in the intent.
   */
  open fun getBroadcastName(): String? {
    // Returns null when the intent has no BROADCAST_NAME extra; nothing in this class writes that
    // extra.
    return intent.getStringExtra("BROADCAST_NAME")
  }

    /**
     * Gets the broadcast permission stored in the intent.
     */
  open fun getBroadcastPermission(): String? {
    return intent.getStringExtra("BROADCAST_PERMISSION")
  }

  /**
   * Gets the configured intent.
   */
  protected fun getIntent() = intent

  /**
   * Reports no special content flags for the parcel.
   */
  override fun describeContents(): Int {
    return 0
  }

    /**
     * Keys used for setting [EditorBuilder] specific values.
     */
    protected enum class SettingsKey {
        /**
         * This key is used as an argument to setup the Editor
         */
        SETTINGS_LIST,
    }

    protected open fun getSettingsList(): StateHandler {
        // Unwraps the bundle written by setSettingsList; a missing extra and a bundle without the
        // BUNDLE entry both end in the RuntimeException, so call this only after settings were
        // set.
        val settingsList = getSettingsFromBundle(intent.getBundleExtra(SettingsKey.SETTINGS_LIST.name))
                ?: throw RuntimeException("Editor Started without Intent, please use CameraPreviewBuilder or PhotoEditorBuilder")
        return settingsList
    }

    protected open fun setSettingsList(settingsList: StateHandler): EditorBuilder {
        // Drops any earlier settings so the intent carries only the latest list; returning this
        // allows chained calls.
        intent.removeExtra(SettingsKey.SETTINGS_LIST.name)
        intent.putExtra(SettingsKey.SETTINGS_LIST.name, wrapSettingsInBundle(settingsList))
        return this
    }

    protected fun startWithPermissions(activityLauncher: ActivityLauncher, requestCode: Int, permissions: Array<String>) {
        // Keeps only the permissions that are not yet granted; e.g. with camera granted and
        // storage not, only storage is passed on.
        val requiredNecessaryPermission = filterGrantedPermissions(activityLauncher.context, permissions)

        // Launches directly when PermissionHelper reports the remaining list as granted; otherwise
        // the launch waits for the callback below.
        if (PermissionHelper.areAllGranted(activityLauncher.context, requiredNecessaryPermission)) {
            activityLauncher.startActivityForResult(intent, requestCode)
        } else {
            PermissionHelper.requestPermissions(activityLauncher, requiredNecessaryPermission, object : PermissionHelper.Callback {
                override fun onPermissionDenied() {
                    // On denial the editor is not started, and only the launcher's callback, if it
                    // has one, is told.
                    activityLauncher.onPermissionDenied()
                }

                // The launcher's callback is notified before startActivityForResult runs.
                override fun onPermissionGranted() {
                    activityLauncher.onPermissionGranted()
                    activityLauncher.startActivityForResult(intent, requestCode)
                }
            })
        }
    }

    /**
     * This method and wrapSettingsInBundle must use the same BUNDLE key; overriding one without
     * the other breaks the round trip between setSettingsList and getSettingsList.
     */
    protected open fun getSettingsFromBundle(bundle: Bundle?): StateHandler? {
        return bundle?.getParcelable("BUNDLE")
    }

    protected open fun wrapSettingsInBundle(parcelable: Parcelable?): Bundle {
        val bundle = Bundle()
        bundle.putParcelable("BUNDLE", parcelable)
        return bundle
    }

    /**
     * Concrete holder used by fromIntent and by CREATOR, because EditorBuilder itself is abstract.
     */
    private class ParcelableEditorBuilder : EditorBuilder {
        constructor(intent: Intent) : super(intent)
        constructor(parcel: Parcel) : super(parcel)
    }

    /**
     * Writes only the intent, which matches the Parcel constructor reading exactly one parcelable.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intent, flags)
    }

    /**
     * The one constructor shown sets only activity, and callback is set only when that activity
     * implements PermissionHelper.Callback.
     */
    class ActivityLauncher {
        private val activity: Activity?
        private val fragment: android.app.Fragment?
        private val supportFragment: androidx.fragment.app.Fragment?
        private val callback: PermissionHelper.Callback?

        constructor(activity: Activity) {
            this.activity = activity
            fragment = null
            supportFragment = null
            callback = if (activity is PermissionHelper.Callback) activity else null
        }

        /**
         * Falls back from the activity to the fragment's activity and then to the support
         * fragment's context; the !! throws if none yields a Context.
         */
        val context: Context
            get() = (activity ?: fragment?.activity ?: supportFragment?.context)!!

        fun onPermissionDenied() = callback?.onPermissionDenied()

        fun onPermissionGranted() = callback?.onPermissionGranted()

        /**
         * Below API 23 nothing is requested, because runtime permission requests start at that
         * level.
         */
        fun requestPermissions(permissions: Array<String>, requestCode: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                when {
                    activity != null -> activity.requestPermissions(permissions, requestCode)
                    fragment != null -> fragment.requestPermissions(permissions, requestCode)
                    else -> supportFragment!!.requestPermissions(permissions, requestCode)
                }
            }
        }

        fun startActivityForResult(intent: Intent, requestCode: Int) {
            when {
                // Dispatches to whichever host is set, in the same priority order as context.
                activity != null -> activity.startActivityForResult(intent, requestCode)
                fragment != null -> fragment.startActivityForResult(intent, requestCode)
                else -> supportFragment!!.startActivityForResult(intent, requestCode)
            }
        }
    }

    companion object {

        /**
         * These keys are re-exported from EditorResult.LegacyKeys: the settings list, the source
         * URI and the result URI, in that order.
         */
        @JvmField
        val KEY_PRIMARY: String = EditorResult.LegacyKeys.settingsListKey

        @JvmField
        val KEY_SECONDARY: String = EditorResult.LegacyKeys.sourceUriKey

        @JvmField
        val KEY_TERTIARY: String = EditorResult.LegacyKeys.resultUriKey

        /**
         * Required for parcelable.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<EditorBuilder> = object : Parcelable.Creator<EditorBuilder> {
            // Every restored builder is a ParcelableEditorBuilder, whatever subclass wrote the
            // parcel.
            override fun createFromParcel(source: Parcel): EditorBuilder = ParcelableEditorBuilder(source)
            override fun newArray(size: Int): Array<out EditorBuilder?> = arrayOfNulls(size)
        }

        /**
         * Creates a instance of a [EditorBuilder] based on the passed intent.
         *
         * @param intent of ad specific editor.
         * @return a builder instance to configure a editor instance.
         */
        @JvmStatic
        fun fromIntent(intent: Intent): EditorBuilder = ParcelableEditorBuilder(intent)

        /**
         * An empty permissions array returns an empty array without touching the context;
         * otherwise a null context throws at the first permission via !!.
         */
        private fun filterGrantedPermissions(context: Context?, permissions: Array<String>): Array<String> {
            val needsPermissions = ArrayList<String>(permissions.size)
            for (permission in permissions) {
                if (!PermissionHelper.isGranted(context!!, permission)) {
                        needsPermissions.add(permission)
                }
            }
            return needsPermissions.toTypedArray()
        }
    }

}
