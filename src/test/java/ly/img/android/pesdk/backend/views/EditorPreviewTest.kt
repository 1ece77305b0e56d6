/*
 * Tests the editor's preview stage inside a PhotoEditorActivity started the way a host app starts
 * it. The tests cover pinch and drag, the colour pipette, layer hit-testing and taps, rendering
 * only on change and stopping while paused, export, and renderToBitmap. openStage writes a blue
 * 400x200 PNG, starts the editor through PhotoEditorBuilder and waits until its source has loaded.
 * showSurface plays the surface callbacks so the GL rendering can start. waitFor drives the main
 * looper, imageToStage maps image points to view points, and touch builds multi-finger
 * MotionEvents. tearDown destroys the activity and resets a static context, so each test starts
 * clean.
 */
package ly.img.android.pesdk.backend.views

import android.app.Activity
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.opengl.GLES20
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import ly.img.android.pesdk.backend.layer.base.Layer
import ly.img.android.pesdk.backend.layer.base.StateLayer
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo
import ly.img.android.pesdk.utils.TouchEvent
import ly.img.android.result.pool.MultiRect
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.layers.shared.ColorPipetteLayer
import ly.img.android.sdk.PhotoEditorSettingsList
import ly.img.android.AppContextProvider
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

@RunWith(RobolectricTestRunner::class)
class EditorPreviewTest {

  @get:Rule
  val folder = TemporaryFolder()

  /**
   * A layer setting that builds its layer with the given factory and reports the given tool id,
   * which is null by default.
   */
  class LayerSettings(private val toolId: String? = null, private val create: () -> Layer) : AbsLayerSettings() {
    override fun createLayer(): Layer = create()
    override fun getLayerToolId() = toolId
  }

  /**
   * A GL layer over the left half of the image that counts its draws (one per frame) and touches.
   */
  class HalfLayer(handler: EditorStateHandler) : StateLayer(handler) {
    /**
     * The rectangle is in image coordinates: x 0–200 of the 400-wide image, and all of its 200
     * height.
     */
    private val leftHalf = MultiRect.permanent().apply { set(0f, 0f, 200f, 200f) }
    @Volatile
    var draws = 0
    var touches = 0

    override fun initialize() = true
    override fun onDraw(requested: OperatorInfo) {
      draws++
    }
    override fun respondsToClick() = true
    /**
     * Only touches that hit the left half are consumed, so touches on the right half pass this
     * layer by.
     */
    override fun consumesTouch(event: TouchEvent) = event.hitTest(leftHalf)
    override fun onTouchEvent(event: TouchEvent) {
      touches++
    }
  }

  /** Counts the frame buffers deleted. */
  @Implements(GLES20::class)
  class FrameBufferShadow : ShadowGLES20() {
    companion object {
      var deleted = 0

      @JvmStatic @Implementation
      fun glDeleteFramebuffers(n: Int, framebuffers: IntArray, offset: Int) {
        // Only adds n, the number of frame buffers asked for. It deletes nothing.
        deleted += n
      }
    }
  }

  private lateinit var handler: EditorStateHandler
  private lateinit var controller: ActivityController<PhotoEditorActivity>
  private lateinit var stage: EditorPreview

  /**
   * The photo editor, started as a host app does, on a 400x200 image.
   */
  private fun openStage() {
    val file = folder.newFile("image.png")
    val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val settingsList = PhotoEditorSettingsList().apply { getState(LoadSettings::class.java).sourceUri = Uri.fromFile(file) }
    // A plain, set-up activity acts as the host, so that PhotoEditorBuilder can start the editor
    // for a result with request code 1.
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    PhotoEditorBuilder(host).setSettingsList(settingsList).start(host, 1)
    // Builds the editor from the intent the host tried to start, so the settings list arrives
    // packed exactly as the builder packed it.
    controller = Robolectric.buildActivity(PhotoEditorActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup()
    handler = controller.get().stateHandler
    stage = controller.get().getEditorPreview()
    val loadState = handler[LoadState::class]
    // Loading finishes only while the looper is idled, so the helper polls hasSource.
    waitFor { loadState.hasSource }
  }

  /**
   * Idles the main looper until [condition] holds (at most 20 s) or, without one, for a second.
   */
  private fun waitFor(condition: (() -> Boolean)? = null) {
    // Waits up to 20 s for a condition, or exactly 1 s when there is none.
    val end = System.currentTimeMillis() + if (condition == null) 1000 else 20000
    // As a do-while, this idles at least once even if the condition already holds. With no
    // condition, invoke yields null, so the loop runs the full second.
    do {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    } while (condition?.invoke() != true && System.currentTimeMillis() < end)
  }

  /**
   * The surface of the stage appears, as the window manager would report it.
   */
  private fun showSurface() {
    // Forwards everything to the stage's holder, except that getSurface returns a new Surface over
    // a SurfaceTexture.
    val holder = object : SurfaceHolder by stage.holder {
      override fun getSurface() = Surface(SurfaceTexture(1))
    }
    // Each callback is told of creation first and then of the size, with the stage's current width
    // and height.
    for (callback in shadowOf(stage).fakeSurfaceHolder.callbacks) {
      callback.surfaceCreated(holder)
      callback.surfaceChanged(holder, PixelFormat.RGBA_8888, stage.width, stage.height)
    }
  }

  /**
   * Maps the point in place through the show state's transformation, then recycles the matrix it
   * obtained.
   */
  private fun imageToStage(x: Float, y: Float) = floatArrayOf(x, y).also {
    val matrix = handler[EditorShowState::class].obtainTransformation()
    matrix.mapPoints(it)
    matrix.recycle()
  }

  private fun touch(action: Int, vararg points: Float) {
    // `points` holds x, y pairs, and pointer i gets id i.
    val count = points.size / 2
    val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(count) { MotionEvent.PointerCoords().apply { x = points[it * 2]; y = points[it * 2 + 1] } }
    // Every event has down and event time 0, a pressure and size of 1, and no meta state.
    stage.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
  }

  @After
  fun tearDown() {
    controller.pause().stop().destroy()
    // defaultThemeContext is static, so it is set back to the application context before the next
    // test runs.
    ImageSource.defaultThemeContext = AppContextProvider.getAppContext()
  }

  @Test
  fun pinchZoomsAndDragPans() {
    openStage()
    val showState = handler[EditorShowState::class]
    assertEquals(1f, showState.getZoom(), 0.01f)
    val center = imageToStage(200f, 100f)

    touch(MotionEvent.ACTION_DOWN, 100f, 100f)
    // The second finger goes down at pointer index 1, which is encoded in the action bits above
    // ACTION_POINTER_INDEX_SHIFT.
    touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 150f, 100f)
    touch(MotionEvent.ACTION_MOVE, 95f, 100f, 155f, 100f)
    // The fingers start 50 apart, move to 60 apart and end 100 apart, twice the start.
    touch(MotionEvent.ACTION_MOVE, 75f, 100f, 175f, 100f)
    touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 75f, 100f, 175f, 100f)
    touch(MotionEvent.ACTION_UP, 75f, 100f)
    // Twice the finger distance is twice the zoom, around the image centre.
    assertEquals(2f, showState.getZoom(), 0.01f)
    assertEquals(center[0], imageToStage(200f, 100f)[0], 0.5f)

    touch(MotionEvent.ACTION_DOWN, 100f, 100f)
    touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 150f, 100f)
    touch(MotionEvent.ACTION_MOVE, 105f, 100f, 155f, 100f)
    // Both fingers move +30 in x and +20 in y from where they went down.
    touch(MotionEvent.ACTION_MOVE, 130f, 120f, 180f, 120f)
    touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130f, 120f, 180f, 120f)
    touch(MotionEvent.ACTION_UP, 130f, 120f)
    // The image follows the fingers, but only where it overflows the 320x365 stage: at 640x320 it
    // is lower than the stage.
    val moved = imageToStage(200f, 100f)
    // The 30 px horizontal drag carries over. The 20 px vertical drag is dropped, because the
    // image is lower than the stage.
    assertEquals(center[0] + 30f, moved[0], 0.5f)
    assertEquals(center[1], moved[1], 0.5f)
    assertEquals(2f, showState.getZoom(), 0.01f)
  }

  @Test
  fun pipetteFollowsTheTouchAndDrawsItsLoupe() {
    openStage()
    val pipette = handler[ColorPipetteState::class]
    pipette.setPipetteActive(true)
    val layers = handler[LayerListSettings::class]
    // The factory builds a new pipette layer each time it is called.
    val settings = LayerSettings { ColorPipetteLayer(handler) }
    layers.addLayer(settings)
    // The stage sized the new layer, which put the pipette in its centre.
    assertEquals(stage.width / 2f, pipette.positionX, 0.5f)
    val startX = pipette.positionX
    val startY = pipette.positionY

    // Three moves to the same point give a drag of (20, 10) from the down point.
    touch(MotionEvent.ACTION_DOWN, 10f, 10f)
    touch(MotionEvent.ACTION_MOVE, 30f, 20f)
    touch(MotionEvent.ACTION_MOVE, 30f, 20f)
    touch(MotionEvent.ACTION_MOVE, 30f, 20f)
    // Each move goes halfway towards the start plus the drag.
    assertEquals(startX + 17.5f, pipette.positionX, 0.1f)
    assertEquals(startY + 8.75f, pipette.positionY, 0.1f)
    assertTrue(pipette.wasUnlocked)

    // Draws the stage view in software into a bitmap of its own size, which holds only what the
    // view's draw paints.
    val canvas = Bitmap.createBitmap(stage.width, stage.height, Bitmap.Config.ARGB_8888)
    stage.draw(Canvas(canvas))
    val density = stage.resources.displayMetrics.density
    // The loupe's ring lies 4 dp outside INNER_RADIUS_DP, converted to pixels by the display
    // density. The far corner stays transparent.
    val ring = (ColorPipetteLayer.INNER_RADIUS_DP + 4) * density
    assertEquals(Color.BLACK, canvas.getPixel((pipette.positionX + ring).toInt(), pipette.positionY.toInt()))
    assertEquals(Color.TRANSPARENT, canvas.getPixel(1, 1))

    // The next frame reads the colour under the moved pipette and reports it as picked.
    showSurface()
    waitFor { handler.hasEvent(ColorPipetteState.UNLOCKED_COLOR) }
    assertTrue(handler.hasEvent(ColorPipetteState.UNLOCKED_COLOR))

    // A quick tap puts it where the finger went down.
    touch(MotionEvent.ACTION_UP, 30f, 20f)
    val tap = imageToStage(300f, 50f)
    touch(MotionEvent.ACTION_DOWN, tap[0], tap[1])
    touch(MotionEvent.ACTION_UP, tap[0], tap[1])
    // The tap places the pipette exactly on the finger, without the halfway step a move takes.
    assertEquals(tap[0], pipette.positionX, 0.5f)
    assertEquals(tap[1], pipette.positionY, 0.5f)
  }

  @Test
  fun stageRendersOncePerChangeAndStopsWhilePaused() {
    openStage()
    val layer = HalfLayer(handler)
    handler[LayerListSettings::class].addLayer(LayerSettings { layer })
    showSurface()
    waitFor { layer.draws > 0 }
    // The extra second lets frames already under way finish before the count is taken.
    waitFor()
    // Nothing changed since the last frame, so the chain rests.
    var frames = layer.draws
    waitFor()
    // A further idle second added no draw.
    assertEquals(frames, layer.draws)

    handler[LayerListSettings::class].backgroundColor = floatArrayOf(1f, 0f, 0f, 1f)
    waitFor { layer.draws > frames }
    waitFor()
    // One change led to exactly one more frame.
    assertEquals(frames + 1, layer.draws)

    frames = layer.draws
    // While the activity is paused, the change must cause no frame. On resume, exactly one frame
    // is drawn for it.
    controller.pause()
    handler[LayerListSettings::class].backgroundColor = floatArrayOf(0f, 1f, 0f, 1f)
    waitFor()
    assertEquals(frames, layer.draws)
    controller.resume()
    waitFor { layer.draws > frames }
    assertEquals(frames + 1, layer.draws)
  }

  @Test
  fun exportRendersThroughTheStageThenThePreviewReturns() {
    openStage()
    showSurface()
    val out = folder.newFile("out.png")
    val saveState = handler[EditorSaveState::class]
    saveState.outputUri = Uri.fromFile(out)
    var exported: Uri? = null
    saveState.export(controller.get()) { _, _, uri -> exported = uri }
    waitFor { exported != null }
    // A PNG source gives a PNG of its size, and the stage renders the preview again.
    assertEquals(Uri.fromFile(out), exported)
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(out.path, bounds)
    // Only the header is decoded, which is enough to check the type and the 400x200 size.
    assertEquals("image/png 400x200", "${bounds.outMimeType} ${bounds.outWidth}x${bounds.outHeight}")
    // Polls until getAllowBackgroundRender returns false, and the assertion below fails if that
    // never happened within 20 s.
    waitFor { !stage.getAllowBackgroundRender() }
    assertFalse(stage.getAllowBackgroundRender())
  }

  @Test
  @Config(shadows = [FrameBufferShadow::class])
  fun renderToBitmapFreesItsFrameBuffer() {
    openStage()
    showSurface()
    waitFor { stage.roxOperator != null }
    // While paused the stage draws no frames, as the pause test shows, so only renderToBitmap
    // changes the deletion count between the two reads.
    controller.pause()
    val deleted = FrameBufferShadow.deleted
    // The bitmap is as wide as the stage.
    assertEquals(stage.width, stage.renderToBitmap().width)
    assertEquals(deleted + 1, FrameBufferShadow.deleted)
    controller.resume()
  }

  @Test
  fun aTouchSelectsTheLayerItHits() {
    openStage()
    val layers = handler[LayerListSettings::class]
    val layer = HalfLayer(handler)
    val settings = LayerSettings { layer }
    layers.addLayer(settings)

    // x = 100 lies inside the layer's left half, which is 0–200 wide.
    val inside = imageToStage(100f, 100f)
    touch(MotionEvent.ACTION_DOWN, inside[0], inside[1])
    touch(MotionEvent.ACTION_MOVE, inside[0] + 5f, inside[1])
    touch(MotionEvent.ACTION_MOVE, inside[0] + 10f, inside[1])
    touch(MotionEvent.ACTION_UP, inside[0] + 10f, inside[1])
    // The first move selects the layer, the rest of the gesture goes to it.
    assertSame(settings, layers.selectedLayer)
    // Of the four events, the layer received two.
    assertEquals(2, layer.touches)

    // x = 300 lies in the right half, so the layer does not consume the touch, and dragging there
    // leaves no layer selected.
    val outside = imageToStage(300f, 100f)
    touch(MotionEvent.ACTION_DOWN, outside[0], outside[1])
    touch(MotionEvent.ACTION_MOVE, outside[0] + 5f, outside[1])
    assertNull(layers.selectedLayer)
  }

  @Test
  fun aTapOnALayerOpensItsTool() {
    openStage()
    handler[LayerListSettings::class].addLayer(LayerSettings("imgly_tool_filter") { HalfLayer(handler) })

    val inside = imageToStage(100f, 100f)
    touch(MotionEvent.ACTION_DOWN, inside[0], inside[1])
    // A down and an up with no move count as a click, and the layer accepts clicks through
    // respondsToClick.
    touch(MotionEvent.ACTION_UP, inside[0], inside[1])
    assertEquals("imgly_tool_filter", handler[UiStateMenu::class].currentTool.id)
  }
}
