package ly.img.android.pesdk.ui.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import ly.img.android.pesdk.ui.activity.EditorBuilder

/**
 * Checks and requests runtime permissions; a request's result goes to the [Callback] given with it.
 */
object PermissionHelper {

  /**
   * Told whether all permissions of a request were granted.
   */
  interface Callback {
    fun onPermissionDenied()
    fun onPermissionGranted()
  }

  private val callbacks = HashMap<Int, Callback>()
  private var nextRequestCode = 0x1A00

  @JvmStatic
  fun isGranted(context: Context, permission: String): Boolean =
      ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

  @JvmStatic
  fun areAllGranted(context: Context, permissions: Array<String>): Boolean = permissions.all { isGranted(context, it) }

  @JvmStatic
  @Synchronized
  fun requestPermissions(activityLauncher: EditorBuilder.ActivityLauncher, permissions: Array<String>, callback: Callback) {
    val requestCode = nextRequestCode++
    callbacks[requestCode] = callback
    activityLauncher.requestPermissions(permissions, requestCode)
  }

  /**
   * Passes the result of a request made here to its callback; other request codes are ignored.
   */
  @JvmStatic
  @Synchronized
  fun dispatchResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    val callback = callbacks.remove(requestCode) ?: return
    if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
      callback.onPermissionGranted()
    } else {
      callback.onPermissionDenied()
    }
  }
}
