package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.locks.ReentrantLock
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The layers of the stage, bottom first, the selected one and the stage background colour.
 *
 * State Events:
 * * "LayerListSettings.LAYER_LIST" a layer was added.
 * * "LayerListSettings.SELECTED_LAYER" another layer was selected.
 * * "LayerListSettings.BACKGROUND_COLOR" the background colour changed.
 */
open class LayerListSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  private val listLock = ReentrantLock()

  /**
   * The layers, bottom first. Iterate it between [lock] and [unlock].
   */
  val layerSettingsList: MutableList<AbsLayerSettings> = ArrayList()

  /**
   * The stage background colour as [red, green, blue, alpha].
   */
  var backgroundColor: FloatArray by ValueSetting(floatArrayOf(0f, 0f, 0f, 1f), FloatArray::class.java,
      RevertStrategy.PRIMITIVE, true, arrayOf("LayerListSettings.BACKGROUND_COLOR"))

  /**
   * The selected layer, or null.
   */
  var selectedLayer: AbsLayerSettings? = null
    set(value) {
      if (field !== value) {
        field = value
        dispatchEvent("LayerListSettings.SELECTED_LAYER")
      }
    }

  fun lock() = listLock.lock()

  fun unlock() = listLock.unlock()

  fun addLayer(layerSettings: AbsLayerSettings) {
    lock()
    try {
      layerSettingsList.add(layerSettings)
    } finally {
      unlock()
    }
    dispatchEvent("LayerListSettings.LAYER_LIST")
  }

  override fun hasValues() = super.hasValues() || layerSettingsList.any { it.hasValues() }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<LayerListSettings> {
      override fun createFromParcel(source: Parcel): LayerListSettings = LayerListSettings(source)

      override fun newArray(size: Int): Array<LayerListSettings?> = arrayOfNulls(size)
    }
  }
}
