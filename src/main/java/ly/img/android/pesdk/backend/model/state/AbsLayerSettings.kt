package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.layer.base.Layer
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The settings of one stage layer; they create the [Layer] that renders them.
 */
abstract class AbsLayerSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  private var layerValue: Layer? = null

  /**
   * The layer of these settings, created on first use.
   */
  val layer: Layer
    @Synchronized get() = layerValue ?: createLayer().also { layerValue = it }

  protected abstract fun createLayer(): Layer

  /**
   * @return the id of the tool that edits this layer, or null
   */
  open fun getLayerToolId(): String? = null
}
