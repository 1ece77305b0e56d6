package ly.img.android

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri

/**
 * Holds the application context. The manifest declares it as a provider, so Android creates it
 * before the application and before any state class loads.
 */
class AppContextProvider : ContentProvider() {

  override fun onCreate(): Boolean {
    appContext = context!!.applicationContext ?: context
    return true
  }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

  companion object {
    @SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null

    /**
     * Where no provider was created (a host that starts no providers), the running application
     * is asked for through ActivityThread.
     */
    @JvmStatic
    fun getAppContext(): Context = appContext
      ?: (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?)
        ?.also { appContext = it }
      ?: throw IllegalStateException("AppContextProvider is not created yet")

    @JvmStatic
    fun getAppResources(): Resources = getAppContext().resources

    @JvmStatic
    fun getAppResource(): Resources = getAppResources()

    /**
     * Fills [rect] of [bitmap] with the texture of the masked layer, shifted by ([x], [y]); a plain
     * placeholder colour stands in for its art.
     */
    @JvmStatic
    fun fillBitmap(bitmap: Bitmap, rect: RectF, x: Float, y: Float) {
      Canvas(bitmap).drawRect(rect.left + x, rect.top + y, rect.right + x, rect.bottom + y, Paint().apply { color = 0x40FF00FF })
    }
  }
}
