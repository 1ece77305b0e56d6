package ly.img.android.model.base

import java.io.Serializable

/**
 * A configuration item with an id, kept in the AssetList of its [modelClass].
 */
abstract class Asset(val id: String) : Serializable {
  open val modelClass: Class<out Asset>
    get() = javaClass
}
