/*
 * Drives the whole photo editor UI through withEditor on an 8 x 8 PNG, with an extra LUT filter
 * asset named test_lut. A helper opens the filter tool, clicks a filter cell and leaves through
 * the accept or cancel button. After each step the test checks FilterSettings.filter and whether
 * the undo and redo buttons in the quick option list are enabled. Accepting must add a history
 * step that undo and redo move across; cancelling must restore the filter in place before the
 * panel opened and leave the history as it was.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.File
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.filter.FilterBase
import ly.img.android.pesdk.backend.filter.LutFilter
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.activity.withEditor
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.sdk.PhotoEditorSettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryStateTest {

  @Test
  fun anAcceptedFilterIsUndoneAndRedoneAndACancelledOneReverts() {
    val source = Uri.fromFile(File.createTempFile("source", ".png").also { file ->
      file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    })
    withEditor(PhotoEditorSettingsList().apply {
      getState(LoadSettings::class).sourceUri = source
      // The LUT's image is the broken-file drawable.
      assetConfig.addConfigs(LutFilter("test_lut", ImageSource.create(ly.img.android.R.drawable.imgly_broken_or_missing_file), 8, 8, 512))
    }) { editor ->
      val settings = editor.stateHandler[FilterSettings::class]
      val quickOptions = editor.findViewById<ViewGroup>(R.id.quickOptionList)
      // Children 1 and 2 of the quick option list are taken as the undo and redo buttons.
      val (undo, redo) = quickOptions.getChildAt(1) to quickOptions.getChildAt(2)
      // Finds the filter tool's position in the main menu's tool list and clicks it, idling so the
      // panel opens. It then clicks the given cell's content holder and the given button, and
      // idles again so both clicks take effect.
      fun chooseFilterAndLeave(cell: Int, button: Int) {
        val tools = editor.stateHandler[UiConfigMainMenu::class].toolList.map { it.id }
        editor.findViewById<ViewGroup>(R.id.toolList).getChildAt(tools.indexOf("imgly_tool_filter")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val panel = editor.stateHandler[UiStateMenu::class].currentPanel.view!!
        panel.findViewById<ViewGroup>(R.id.filterList).getChildAt(cell).findViewById<View>(R.id.contentHolder).performClick()
        panel.findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
      }
      // A fresh editor has nothing to undo or redo.
      assertFalse(undo.isEnabled || redo.isEnabled)

      // Accepting cell 1 must apply test_lut and enable only undo.
      chooseFilterAndLeave(1, R.id.acceptButton)
      assertEquals("test_lut", settings.filter.id)
      assertTrue(undo.isEnabled && !redo.isEnabled)

      // Undo must return to FilterBase.NONE and move the step to redo.
      undo.performClick()
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(FilterBase.NONE.id, settings.filter.id)
      assertTrue(!undo.isEnabled && redo.isEnabled)

      // Redo must reapply test_lut and restore the button states from before the undo.
      redo.performClick()
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals("test_lut", settings.filter.id)
      assertTrue(undo.isEnabled && !redo.isEnabled)

      // Choosing cell 0 and then cancelling must revert to test_lut without changing undo or redo.
      chooseFilterAndLeave(0, R.id.cancelButton)
      assertEquals("test_lut", settings.filter.id)
      assertTrue(undo.isEnabled && !redo.isEnabled)
    }
  }
}
