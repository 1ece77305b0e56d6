/*
 * Drives the photo and video editors in Robolectric the way a host app would. A plain host
 * activity starts an editor through its builder, and `open` takes the recorded start from the
 * host's shadow and builds the editor activity from that intent. Each test then clicks views, runs
 * the main looper and reads the result the editor set before finishing through `EditorResult`.
 * Every editor built is kept in `editors`, so `closeEditors` takes it down after each test and
 * puts back the decoder's static theme context. The source is an 8×8 PNG written to a temporary
 * file when the test instance is created.
 */
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.File
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.FilterToolPanel
import ly.img.android.pesdk.ui.panels.MenuToolPanel
import ly.img.android.result.EditorResult
import ly.img.android.sdk.PhotoEditorSettingsList
import ly.img.android.sdk.VideoEditorSettingsList
import ly.img.android.AppContextProvider
import ly.img.android.EditorProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {

  /**
   * The caller activity, run to resumed by `setup`; its shadow records the activities the builders
   * start from it.
   */
  private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * The PNG is real so the editor can decode it, and the tests expect the result to hand back this
   * same Uri.
   */
  private val source = Uri.fromFile(File.createTempFile("source", ".png").also { file ->
    file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
  })

  /**
   * Controllers rather than activities, so the lifecycle can be driven down to destroy after each
   * test.
   */
  private val editors = ArrayList<ActivityController<out EditorActivity>>()

  /** Ends the editors (their stage threads) and undoes the theme they gave the static decoder context. */
  @After
  fun closeEditors() {
    editors.forEach { it.pause().stop().destroy() }
    ImageSource.defaultThemeContext = AppContextProvider.getAppContext()
  }

  /**
   * Writes the source and output mode into any settings list and returns the same list, so it can
   * be passed inline to `setSettingsList`; the video test overrides the `EXPORT_ALWAYS` default.
   */
  private fun <T : StateHandler> settings(list: T, outputMode: OutputMode = OutputMode.EXPORT_ALWAYS) = list.apply {
    getState(LoadSettings::class).sourceUri = source
    getState(SaveSettings::class).outputMode = outputMode
  }

  /**
   * `start` must launch an activity for result from `host` with request code 7, which is checked
   * here. The class comes from the intent's component, so the caller gets whichever editor
   * activity the builder picked, already run through `setup`.
   */
  private fun open(start: () -> Unit): EditorActivity {
    start()
    val started = shadowOf(host).nextStartedActivityForResult
    assertEquals(7, started.requestCode)
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(started.intent.component!!.className) as Class<EditorActivity>
    // The controller is registered before any assertion of the caller runs, so `closeEditors`
    // still destroys it when a test fails.
    return Robolectric.buildActivity(cls, started.intent).setup().also { editors.add(it) }.get()
  }

  /**
   * Polls up to 60 s: runs the pending main-looper tasks, then sleeps 5 ms so background work can
   * post its results. It returns quietly on timeout, and the caller's next assertion reports the
   * failure.
   */
  private fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  /**
   * Tool ids in the configured order; tests compare their count and order with the `toolList`
   * views.
   */
  private fun toolIds(editor: EditorActivity) = editor.stateHandler[UiConfigMainMenu::class].toolList.map { it.id }

  @Test
  fun photoEditorShowsTheMainMenuOpensToolsAndBackCancelsWithTheSource() {
    val editor = open { PhotoEditorBuilder(host).setSettingsList(settings(PhotoEditorSettingsList())).start(host, 7) }
    assertTrue(editor is PhotoEditorActivity)
    // `rootView` comes from the base library's R, while the panel ids below come from
    // `pesdk.ui.R`.
    assertTrue(editor.findViewById<View>(ly.img.android.R.id.rootView) is ViewGroup)
    val menuState = editor.stateHandler[UiStateMenu::class]
    assertTrue(menuState.currentPanel is MenuToolPanel)
    assertEquals(listOf("imgly_tool_filter"), toolIds(editor))

    val tools = editor.findViewById<ViewGroup>(R.id.toolList)
    assertEquals(toolIds(editor).size, tools.childCount)
    val quickOptions = editor.findViewById<ViewGroup>(R.id.quickOptionList)
    // A fresh editor shows three quick options, and the one at index 1 starts disabled.
    assertEquals(3, quickOptions.childCount)
    assertFalse(quickOptions.getChildAt(1).isEnabled)

    tools.getChildAt(0).performClick()
    // Runs the posted panel switch before reading `currentPanel`.
    shadowOf(Looper.getMainLooper()).idle()
    val panel = menuState.currentPanel
    assertTrue(panel is FilterToolPanel)
    assertEquals(View.VISIBLE, panel.view!!.visibility)
    // `toolStack[0]` is the menu panel underneath; its view is hidden, not removed, while the tool
    // shows.
    assertEquals(View.GONE, menuState.toolStack[0].panel.view!!.visibility)

    // The first back only closes the tool and returns to the menu.
    editor.onBackPressed()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(menuState.currentPanel is MenuToolPanel)
    assertFalse(editor.isFinishing)

    // On the menu with nothing changed, back finishes without a dialog. Compare
    // `backAfterAChangeAsksFirst`. The finish can come from another thread, so the test polls.
    editor.onBackPressed()
    idleUntil { editor.isFinishing }
    assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
    val result = EditorResult(shadowOf(editor).resultIntent)
    // Even a cancel reports the source Uri and the product.
    assertEquals(source, result.getSourceUri())
    assertEquals(EditorResult.ResultStatus.CANCELED, result.getResultStatus())
    assertEquals(EditorProduct.PESDK, result.getProduct())
  }

  @Test
  fun videoEditorOpensWithTheTrimToolAndSavesOnlyTheSettingsList() {
    // With `EXPORT_ONLY_SETTINGS_LIST`, saving renders no file.
    val editor = open { VideoEditorBuilder(host).setSettingsList(settings(VideoEditorSettingsList(), OutputMode.EXPORT_ONLY_SETTINGS_LIST)).start(host, 7) }
    assertTrue(editor is VideoEditorActivity)
    assertTrue(editor.stateHandler[UiStateMenu::class].currentPanel is MenuToolPanel)
    // Trim comes first, which `VideoTrimToolPanelTest` relies on when it clicks tool 0.
    assertEquals(listOf("imgly_tool_trim", "imgly_tool_filter"), toolIds(editor))

    editor.findViewById<View>(R.id.saveButton).performClick()
    idleUntil { editor.isFinishing }
    assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
    val result = EditorResult(shadowOf(editor).resultIntent)
    assertEquals(source, result.getSourceUri())
    // With no export, the result Uri is the source itself, and the settings list is attached
    // instead.
    assertEquals(source, result.getResultUri())
    assertEquals(EditorResult.ResultStatus.DONE_WITHOUT_EXPORT, result.getResultStatus())
    assertNotNull(result.getSettingsList())
  }

  @Test
  fun backAfterAChangeAsksFirst() {
    val editor = open { PhotoEditorBuilder(host).setSettingsList(settings(PhotoEditorSettingsList())).start(host, 7) }
    // An opaque red background counts as an edit, so back must ask before it discards it.
    editor.stateHandler[LayerListSettings::class].backgroundColor = floatArrayOf(1f, 0f, 0f, 1f)
    editor.onBackPressed()
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(editor.isFinishing)
    val dialog = editor.findViewById<View>(R.id.confirmCancelDialogId)
    assertNotNull(dialog)

    // Agreeing to the cancel dialog finishes with a canceled result.
    dialog.findViewById<View>(R.id.agreeButton).performClick()
    idleUntil { editor.isFinishing }
    assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
  }

  @Test
  fun aBrokenSourceShowsTheErrorDialogAndCancels() {
    // Built without `settings`, so only the source is set, and it names a file that does not
    // exist.
    val list = PhotoEditorSettingsList().apply { getState(LoadSettings::class).sourceUri = Uri.fromFile(File("/missing.png")) }
    val editor = open { PhotoEditorBuilder(host).setSettingsList(list).start(host, 7) }
    // The load fails asynchronously; the editor then shows the error dialog, which carries
    // `confirmDialogId`, as `DialogTest` checks.
    idleUntil { editor.findViewById<View>(R.id.confirmDialogId) != null }
    editor.findViewById<View>(R.id.confirmDialogId).findViewById<View>(R.id.agreeButton).performClick()
    idleUntil { editor.isFinishing }
    assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
  }
}
