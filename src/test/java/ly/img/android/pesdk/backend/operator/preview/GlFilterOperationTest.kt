package ly.img.android.pesdk.backend.operator.preview

import android.graphics.Color
import ly.img.android.R
import ly.img.android.core.backend.opengl.programs.DuoToneProgram
import ly.img.android.core.backend.opengl.programs.LutProgram
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.filter.LutFilter
import ly.img.android.pesdk.backend.filter.ScaledFilter
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo
import ly.img.android.pesdk.backend.operator.rox.api.Request
import ly.img.android.pesdk.backend.operator.roxoperator.OperationManager
import ly.img.android.pesdk.backend.operator.roxoperator.RoxGlOperation
import ly.img.android.playback.GlTexture
import ly.img.android.sdk.PhotoEditorSettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private val sourceTexture = GlFrameBufferTexture(64, 48)
private val results = mutableListOf<GlTexture?>()
private lateinit var operation: GlFilterOperation

class FilterSourceOp : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor = 1f
  override fun glSetup() = true
  override fun doOperation(requested: OperatorInfo): GlTexture = sourceTexture
}

class CountingFilterOperation : GlFilterOperation() {
  init {
    operation = this
  }
  override fun doOperation(requested: OperatorInfo): GlTexture? = super.doOperation(requested).also { results += it }
}

class FilterScreenOp : RoxGlOperation() {
  init {
    setCanCache(false)
  }
  override val estimatedMemoryConsumptionFactor = 1f
  override fun glSetup() = true
  override fun doOperation(requested: OperatorInfo): GlTexture? {
    requestSourceAsTexture(Request.obtain(requested))
    return null
  }
}

@RunWith(RobolectricTestRunner::class)
class GlFilterOperationTest {

  private fun <T> GlFilterOperation.program(name: String): T =
      GlFilterOperation::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

  @Test
  fun choosingALutThenADuoToneFilterRendersTheFilterOnceEach() {
    results.clear()
    val handler = EditorStateHandler(RuntimeEnvironment.getApplication(), PhotoEditorSettingsList())
    var updates = 0
    val manager = OperationManager(handler).apply {
      setListener(object : OperationManager.ManagerCallback {
        override fun onUpdate() {
          updates++
        }
      })
      setPreviewOperations(FilterSourceOp::class.java, CountingFilterOperation::class.java, FilterScreenOp::class.java)
    }
    val settings = handler.getStateModel(FilterSettings::class.java)

    // No filter: the source is passed on, and a second frame comes from the cache.
    manager.render(true)
    manager.render(true)
    assertEquals(listOf<GlTexture?>(sourceTexture), results)

    val lut = LutFilter("test_lut", ImageSource.create(R.drawable.imgly_broken_or_missing_file), 8, 8, 512)
    settings.filter = lut
    assertEquals(1, updates)
    manager.render(true)
    manager.render(true)
    assertEquals(2, results.size)
    assertNotSame(sourceTexture, results[1])
    val lutProgram = operation.program<LutProgram>("lutProgram")
    assertEquals(listOf(8, 8, 512, 1f), listOf(lutProgram.width, lutProgram.height, lutProgram.textureSize, lutProgram.intensity))

    settings.intensity = 0.25f
    settings.filter = ScaledFilter("test_duotone", Color.WHITE, Color.BLUE)
    assertEquals(3, updates)
    manager.render(true)
    assertEquals(3, results.size)
    val duoToneProgram = operation.program<DuoToneProgram>("duoToneProgram")
    assertEquals(listOf(Color.WHITE, Color.BLUE), listOf(duoToneProgram.firstValue, duoToneProgram.secondValue))
    assertEquals(0.25f, duoToneProgram.intensity)
    assertSame(results[1], results[2])
  }
}
