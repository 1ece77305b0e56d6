package ly.img.android.pesdk.ui.panels

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import ly.img.android.AppContextProvider
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.filter.FilterBase
import ly.img.android.pesdk.backend.filter.LutFilter
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.activity.EditorActivity
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.sdk.PhotoEditorSettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilterToolPanelTest {

  @Test
  fun filterToolListsTheAssetFiltersAndATappedCellBecomesTheFilter() {
    val source = Uri.fromFile(File.createTempFile("source", ".png").also { file ->
      file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    })
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    PhotoEditorBuilder(host).setSettingsList(PhotoEditorSettingsList().apply {
      getState(LoadSettings::class).sourceUri = source
      assetConfig.addConfigs(LutFilter("test_lut", ImageSource.create(ly.img.android.R.drawable.imgly_broken_or_missing_file), 8, 8, 512))
    }).start(host, 7)
    val intent = shadowOf(host).nextStartedActivityForResult.intent
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<EditorActivity>, intent).setup()
    val editor = controller.get()
    try {
      val tools = editor.stateHandler[UiConfigMainMenu::class].toolList.map { it.id }
      editor.findViewById<ViewGroup>(R.id.toolList).getChildAt(tools.indexOf("imgly_tool_filter")).performClick()
      shadowOf(Looper.getMainLooper()).idle()
      val panel = editor.stateHandler[UiStateMenu::class].currentPanel
      assertTrue(panel is FilterToolPanel)

      val cells = panel.view!!.findViewById<ViewGroup>(R.id.filterList)
      val labels = (0 until cells.childCount).map { cells.getChildAt(it).findViewById<TextView>(R.id.label).text.toString() }
      assertEquals(listOf("None", "test_lut"), labels)
      assertTrue(cells.getChildAt(0).findViewById<ViewGroup>(R.id.contentHolder).isSelected)

      cells.getChildAt(1).findViewById<ViewGroup>(R.id.contentHolder).performClick()
      val filter = editor.stateHandler[FilterSettings::class].filter
      assertTrue(filter is LutFilter && filter.id == "test_lut")
      assertTrue(cells.getChildAt(1).findViewById<ViewGroup>(R.id.contentHolder).isSelected)

      cells.getChildAt(0).findViewById<ViewGroup>(R.id.contentHolder).performClick()
      assertEquals(FilterBase.NONE.id, editor.stateHandler[FilterSettings::class].filter.id)
    } finally {
      controller.pause().stop().destroy()
      shadowOf(Looper.getMainLooper()).idle()
      // The editor's theme stays on the static decoder context otherwise.
      ImageSource.defaultThemeContext = AppContextProvider.getAppContext()
    }
  }
}
