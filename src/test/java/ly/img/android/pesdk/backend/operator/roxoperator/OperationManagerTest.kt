/*
 * Tests OperationManager's linking, render order and caching with minimal operations that append
 * their names to a file-level log whenever they actually run. SourceOp heads the chain and keeps
 * its latest instance in `sourceOp`, so a test can flag it dirty. FilterOp and SecondFilterOp
 * differ only in the name they log. ScreenOp cannot be cached, so each render runs it and it pulls
 * its source. Each test clears the log, because the log outlives a test.
 */
package ly.img.android.pesdk.backend.operator.roxoperator

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo
import ly.img.android.pesdk.backend.operator.rox.api.Request
import ly.img.android.playback.GlTexture
import ly.img.android.sdk.PhotoEditorSettingsList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private val log = mutableListOf<String>()
/**
 * Written by SourceOp's init, so it holds the instance the manager built most recently.
 */
private var sourceOp: SourceOp? = null

class SourceOp : RoxGlOperation() {
  /**
   * Each instance keeps one texture and returns it on every run.
   */
  private val texture = GlFrameBufferTexture()
  init {
    sourceOp = this
  }
  override val estimatedMemoryConsumptionFactor = 1f
  override fun glSetup() = true
  override fun doOperation(requested: OperatorInfo): GlTexture = texture.also { log += "source" }
}

open class FilterOp(private val name: String = "filter") : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor = 1f
  override fun glSetup() = true
  /**
   * The name is logged after the source returns, so a full run logs from the head of the chain to
   * its tail.
   */
  override fun doOperation(requested: OperatorInfo): GlTexture =
      requestSourceAsTexture(Request.obtain(requested)).also { log += name }
}

class SecondFilterOp : FilterOp("second")

class ScreenOp : RoxGlOperation() {
  init {
    // Not cacheable, so every render runs this step and pulls its source, which may come from the
    // cache.
    setCanCache(false)
  }
  override val estimatedMemoryConsumptionFactor = 1f
  override fun glSetup() = true
  override fun doOperation(requested: OperatorInfo): GlTexture? {
    requestSourceAsTexture(Request.obtain(requested))
    log += "screen"
    return null
  }
}

@RunWith(RobolectricTestRunner::class)
class OperationManagerTest {

  @Test
  fun chainRendersOnceInOrderAndCachesUntilDirty() {
    log.clear()
    val handler = EditorStateHandler(RuntimeEnvironment.getApplication(), PhotoEditorSettingsList())
    var updates = 0
    val manager = OperationManager(handler).apply {
      setListener(object : OperationManager.ManagerCallback {
        override fun onUpdate() {
          updates++
        }
      })
      setPreviewOperations(SourceOp::class.java, FilterOp::class.java, ScreenOp::class.java)
    }

    manager.render(true)
    assertEquals(listOf("source", "filter", "screen"), log)

    // Unchanged: only the screen draws again, from the cached filter result.
    log.clear()
    manager.render(true)
    assertEquals(listOf("screen"), log)
    // Rendering from the cache caused no update callback.
    assertEquals(0, updates)

    // A change at the source renders the whole chain once more.
    sourceOp!!.flagAsDirty()
    // flagAsDirty notifies the listener at once, before any render.
    assertEquals(1, updates)
    log.clear()
    manager.render(true)
    assertEquals(listOf("source", "filter", "screen"), log)

    // A new list relinks the same operations: the screen now draws the cached source.
    manager.setPreviewOperations(SourceOp::class.java, ScreenOp::class.java)
    log.clear()
    manager.render(true)
    // The source is not logged, so its cached result from the last render survived the relinking.
    assertEquals(listOf("screen"), log)
  }

  @Test
  fun aNewOrderLinksEachOperationToItsNewPredecessor() {
    log.clear()
    val handler = EditorStateHandler(RuntimeEnvironment.getApplication(), PhotoEditorSettingsList())
    val manager = OperationManager(handler)
    manager.setPreviewOperations(
        SourceOp::class.java, FilterOp::class.java, SecondFilterOp::class.java, ScreenOp::class.java)
    // This first render fills the caches that the reordered chain then reuses.
    manager.render(true)

    manager.setPreviewOperations(
        SourceOp::class.java, SecondFilterOp::class.java, FilterOp::class.java, ScreenOp::class.java)
    log.clear()
    manager.render(true)
    // The screen pulls FilterOp, which pulls SecondFilterOp, which gets the cached source.
    // SecondFilterOp has a new predecessor and FilterOp a new source, so both run, SecondFilterOp
    // first because it logs once its source returns.
    assertEquals(listOf("second", "filter", "screen"), log)

    // A filter dropped from before the head no longer stands before it: the source stays cached.
    val other = OperationManager(handler)
    other.setPreviewOperations(FilterOp::class.java, SourceOp::class.java, ScreenOp::class.java)
    other.setPreviewOperations(SourceOp::class.java, ScreenOp::class.java)
    // The first render fills the caches, and only the second render is checked.
    other.render(true)
    log.clear()
    other.render(true)
    assertEquals(listOf("screen"), log)
  }
}
