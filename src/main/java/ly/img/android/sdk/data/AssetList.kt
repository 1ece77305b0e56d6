package ly.img.android.sdk.data

import ly.img.android.model.base.Asset

/**
 * The assets of one class, in order.
 */
class AssetList<T : Asset>(val assetClass: Class<T>) : ArrayList<T>() {

  fun findById(id: String): T? = firstOrNull { it.id == id }

  /**
   * Replaces the asset with the same id, or adds it at the end.
   */
  fun replaceOrAdd(asset: T) {
    val index = indexOfFirst { it.id == asset.id }
    if (index >= 0) set(index, asset) else add(asset)
  }

  fun register(asset: T) = replaceOrAdd(asset)
}
