package ly.img.android.sdk.data

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.model.base.Asset

/**
 * The assets of one class, in order. It goes into a parcel asset by asset, since assets are
 * Parcelable but may hold values that can't be serialized.
 */
class AssetList<T : Asset>(val assetClass: Class<T>) : ArrayList<T>(), Parcelable {

  fun findById(id: String): T? = firstOrNull { it.id == id }

  /**
   * Replaces the asset with the same id, or adds it at the end.
   */
  fun replaceOrAdd(asset: T) {
    val index = indexOfFirst { it.id == asset.id }
    if (index >= 0) set(index, asset) else add(asset)
  }

  fun register(asset: T) = replaceOrAdd(asset)

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeSerializable(assetClass)
    dest.writeInt(size)
    forEach { dest.writeParcelable(it, flags) }
  }

  companion object CREATOR : Parcelable.Creator<AssetList<*>> {
    @Suppress("UNCHECKED_CAST")
    override fun createFromParcel(parcel: Parcel): AssetList<*> {
      val list = AssetList(parcel.readSerializable() as Class<Asset>)
      repeat(parcel.readInt()) { list.add(parcel.readParcelable(list.assetClass.classLoader)!!) }
      return list
    }

    override fun newArray(size: Int): Array<AssetList<*>?> = arrayOfNulls(size)
  }
}
