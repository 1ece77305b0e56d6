/*
 * Checks a filter operation that sits between a fixed source and a non-caching screen step, first
 * in a preview chain and then in a whole photo export. The operation manager builds each step from
 * its class, so the test reaches them only through the file-level `results` and `operation`.
 * `results` gets each texture the filter step returns, and `operation` keeps the filter instance
 * so its private programs can be read by reflection. Both live at file level and outlast a test,
 * so each test clears `results` before rendering. The export test feeds a LUT image through a
 * shadowed content resolver and counts how often it is opened.
 */
package ly.img.android.pesdk.backend.operator.preview

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import ly.img.android.R
import ly.img.android.core.backend.opengl.programs.DuoToneProgram
import ly.img.android.core.backend.opengl.programs.LutProgram
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.filter.LutFilter
import ly.img.android.pesdk.backend.filter.ScaledFilter
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.throughIntent
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo
import ly.img.android.pesdk.backend.operator.rox.api.Request
import ly.img.android.pesdk.backend.operator.roxoperator.OperationManager
import ly.img.android.pesdk.backend.operator.roxoperator.RoxGlOperation
import ly.img.android.playback.GlTexture
import ly.img.android.sdk.PhotoEditorSettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The source step returns this one 64x48 texture on each call, so the test can check by identity
 * whether the filter passed it through or drew into a texture of its own.
 */
private val sourceTexture = GlFrameBufferTexture(64, 48)
/**
 * Every texture the filter step returned, null included, in call order. A render served from the
 * cache adds nothing here.
 */
private val results = mutableListOf<GlTexture?>()
/**
 * Set in CountingFilterOperation's init, so it holds the instance the manager made most recently.
 */
private lateinit var operation: GlFilterOperation

class FilterSourceOp : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor = 1f
  override fun glSetup() = true
  override fun doOperation(requested: OperatorInfo): GlTexture = sourceTexture
}

/**
 * The manager builds this from its class, so its init block is how the test gets hold of the
 * instance.
 */
class CountingFilterOperation : GlFilterOperation() {
  init {
    operation = this
  }
  override fun doOperation(requested: OperatorInfo): GlTexture? = super.doOperation(requested).also { results += it }
}

/**
 * setCanCache(false) makes this tail step run on every render, and its pull of the source is what
 * drives the filter step or its cache.
 */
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

  /**
   * Reads a private field declared on GlFilterOperation by reflection. The cast to T is unchecked,
   * so a wrong T only fails where the value is used as T.
   */
  private fun <T> GlFilterOperation.program(name: String): T =
      GlFilterOperation::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

  @Test
  fun choosingALutThenADuoToneFilterRendersTheFilterOnceEach() {
    // `results` is file-level and may still hold entries from an earlier test.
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
    // A single entry shows that the second frame did not run the filter, and with no filter chosen
    // the source texture itself comes back.
    assertEquals(listOf<GlTexture?>(sourceTexture), results)

    // The width 8, height 8 and texture size 512 given here reappear in the program check below.
    val lut = LutFilter("test_lut", ImageSource.create(R.drawable.imgly_broken_or_missing_file), 8, 8, 512)
    settings.filter = lut
    // Setting the filter caused exactly one update.
    assertEquals(1, updates)
    manager.render(true)
    manager.render(true)
    // Two renders added only one result, so again the second frame came from the cache.
    assertEquals(2, results.size)
    // With a LUT the filter draws into its own texture and no longer returns the source.
    assertNotSame(sourceTexture, results[1])
    val lutProgram = operation.program<LutProgram>("lutProgram")
    // Intensity is still 1f because nothing has changed it yet.
    assertEquals(listOf(8, 8, 512, 1f), listOf(lutProgram.width, lutProgram.height, lutProgram.textureSize, lutProgram.intensity))

    settings.intensity = 0.25f
    settings.filter = ScaledFilter("test_duotone", Color.WHITE, Color.BLUE)
    // The intensity change and the filter change each caused one update, making 3.
    assertEquals(3, updates)
    manager.render(true)
    assertEquals(3, results.size)
    val duoToneProgram = operation.program<DuoToneProgram>("duoToneProgram")
    // The two colours of the ScaledFilter reach the duotone program in order, as firstValue and
    // secondValue.
    assertEquals(listOf(Color.WHITE, Color.BLUE), listOf(duoToneProgram.firstValue, duoToneProgram.secondValue))
    assertEquals(0.25f, duoToneProgram.intensity)
    // The duotone render returned the very texture object of the earlier LUT render.
    assertSame(results[1], results[2])
  }

  @get:Rule
  val folder = TemporaryFolder()

  @Test
  fun anExportAfterChoosingALutFilterRunsTheFilterThroughTheExportChain() {
    val context = RuntimeEnvironment.getApplication()
    val lutUri = Uri.parse("content://test.filter/lut.png")
    // A blank 64x64 PNG serves as the LUT image.
    val lut = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    var lutReads = 0
    // Each open of the LUT Uri counts as a read and returns a new stream over the same bytes.
    shadowOf(context.contentResolver).registerInputStreamSupplier(lutUri) { lutReads++; ByteArrayInputStream(lut.toByteArray()) }
    val source = folder.newFile()
    source.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    val list = PhotoEditorSettingsList()
    list.getState(LoadSettings::class).sourceUri = Uri.fromFile(source)
    (list.getState(SaveSettings::class) as PhotoEditorSaveSettings).setTempOutput()
    val filter = LutFilter("test_lut", ImageSource.create(lutUri), 8, 8, 64)
    list.assetConfig.addConfigs(filter)
    list.getState(FilterSettings::class).filter = filter

    // The list reaches the editor through an intent, the asset config with it.
    val editorList = throughIntent(list)

    var result: Uri? = null
    editorList.getOrCreateState(EditorSaveState::class.java).export(context) { _, _, uri -> result = uri }
    // Idling the main looper lets callbacks posted to it run, and the sleep gives background work
    // time. The wait gives up after 20 s.
    val end = System.currentTimeMillis() + 20000
    while (result == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    // A non-null Uri means the export finished, and at least one LUT read means the export loaded
    // the filter's image.
    assertTrue(result != null && lutReads > 0)
  }
}
