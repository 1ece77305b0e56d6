package ly.img.android.pesdk.backend.operator.roxoperator

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.StateLayer
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo
import ly.img.android.playback.GlTexture

/**
 * Draws the layers of the [LayerListSettings] over the source, bottom first: a [StateLayer] draws
 * itself, a [GlLayer] also gets the source texture unless it is not renderable. Layers change
 * without telling the operation, so it is never cached.
 */
class RoxLayerCombineOperation : RoxGlOperation() {

  init {
    setCanCache(false)
  }

  private val layerListSettings by lazy { stateHandler.getStateModel(LayerListSettings::class.java) }

  private val frameBuffer by SetupDelegate { GlFrameBufferTexture() }

  override val estimatedMemoryConsumptionFactor = 1f

  override fun glSetup() = true

  override fun doOperation(requested: OperatorInfo): GlTexture {
    val source = sourceTextureAsRequested(requested)
    val settings = layerListSettings
    settings.lock()
    try {
      val layers = settings.layerSettingsList.map { it.layer }.filter { it is StateLayer || (it is GlLayer && it.isRenderable()) }
      if (layers.isEmpty()) return source

      frameBuffer.copyFrom(source)
      frameBuffer.bind(false)
      for (layer in layers) {
        if (layer is StateLayer) layer.draw(requested) else (layer as GlLayer).drawLayer(requested, source)
      }
      frameBuffer.unbind()
      return frameBuffer
    } finally {
      settings.unlock()
    }
  }
}
