package ly.img.android.pesdk.utils

import android.util.LruCache

/**
 * Objects kept for reuse while the editor is in front; the editor empties it when it pauses.
 */
class MemoryCache private constructor() : LruCache<String, Any>(64) {

  fun clear() = evictAll()

  companion object {
    private val cache by lazy { MemoryCache() }

    @JvmStatic
    fun getInstance(): MemoryCache = cache
  }
}
