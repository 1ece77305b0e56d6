/*
 * Opens the photo editor through `withEditor`, clicks the filter tool and checks the `filterList`
 * cells against `FilterSettings`. Filters come either from a `LutFilter` added directly to
 * `assetConfig` or from a config map read by `ConfigLoader`. The config map gives a category cell
 * that opens its items with a Back cell in front. Filters are picked by clicking a cell's
 * `contentHolder`, while category and Back cells are clicked as a whole. The intensity bar writes
 * `FilterSettings.intensity`, which the selected cell shows as a percentage.
 */
package ly.img.android.pesdk.ui.panels

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.filter.FilterBase
import ly.img.android.pesdk.backend.filter.LutFilter
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.activity.EditorActivity
import ly.img.android.pesdk.ui.activity.withEditor
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.sdk.PhotoEditorSettingsList
import ly.img.android.sdk.config.ConfigLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilterToolPanelTest {

  /**
   * Opens the photo editor on a small PNG with [list], opens the filter tool and runs [check] with
   * the editor and the panel view.
   */
  private fun withFilterTool(list: PhotoEditorSettingsList, check: (EditorActivity, View) -> Unit) {
    // A new temporary PNG on each call.
    val source = Uri.fromFile(File.createTempFile("source", ".png").also { file ->
      file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    })
    withEditor(list.apply { getState(LoadSettings::class).sourceUri = source }) { editor ->
      val tools = editor.stateHandler[UiConfigMainMenu::class].toolList.map { it.id }
      // The cell index is looked up from the configured tool order rather than fixed.
      editor.findViewById<ViewGroup>(R.id.toolList).getChildAt(tools.indexOf("imgly_tool_filter")).performClick()
      shadowOf(Looper.getMainLooper()).idle()
      val panel = editor.stateHandler[UiStateMenu::class].currentPanel
      assertTrue(panel is FilterToolPanel)
      check(editor, panel.view!!)
    }
  }

  private fun withTestLut() = PhotoEditorSettingsList().apply {
    // The LUT image is the broken-file drawable; these tests check only the list, the selection
    // and the intensity.
    assetConfig.addConfigs(LutFilter("test_lut", ImageSource.create(ly.img.android.R.drawable.imgly_broken_or_missing_file), 8, 8, 512))
  }

  private fun cells(panel: View) = panel.findViewById<ViewGroup>(R.id.filterList)

  /**
   * Label texts of the cells, in view order.
   */
  private fun labels(panel: View) = cells(panel).let { cells ->
    (0 until cells.childCount).map { cells.getChildAt(it).findViewById<TextView>(R.id.label).text.toString() }
  }

  /**
   * The click target that selects a filter; its selected state marks the active cell.
   */
  private fun contentHolder(panel: View, cell: Int) = cells(panel).getChildAt(cell).findViewById<ViewGroup>(R.id.contentHolder)

  @Test
  fun filterToolListsTheAssetFiltersAndATappedCellBecomesTheFilter() = withFilterTool(withTestLut()) { editor, panel ->
    assertEquals(listOf("None", "test_lut"), labels(panel))
    assertTrue(contentHolder(panel, 0).isSelected)

    // Selecting the cell sets `FilterSettings.filter` to the `LutFilter` with the same id.
    contentHolder(panel, 1).performClick()
    val filter = editor.stateHandler[FilterSettings::class].filter
    assertTrue(filter is LutFilter && filter.id == "test_lut")
    assertTrue(contentHolder(panel, 1).isSelected)

    contentHolder(panel, 0).performClick()
    // The None cell stands for `FilterBase.NONE`.
    assertEquals(FilterBase.NONE.id, editor.stateHandler[FilterSettings::class].filter.id)
  }

  @Test
  fun aCategoryOfTheConfigurationMapShowsItsFiltersAndLeadsBack() {
    // Builds one config-map LUT entry; its `lutURI` names a file that need not exist, since only
    // ids and names are checked.
    val lut = { id: String -> hashMapOf("identifier" to id, "name" to id, "lutURI" to "file:///$id.png", "horizontalTileCount" to 8, "verticalTileCount" to 8) }
    val list = PhotoEditorSettingsList()
    // The map is filter → categories → one category "my_luts" named "Mine" with items warm and
    // cold; `applyOn` writes it into `list`.
    ConfigLoader.readFrom(hashMapOf("filter" to hashMapOf("categories" to arrayListOf(hashMapOf("identifier" to "my_luts", "name" to "Mine",
        "items" to arrayListOf(lut("warm"), lut("cold"))))))).applyOn(list)
    withFilterTool(list) { editor, panel ->
      assertEquals(listOf("None", "Mine"), labels(panel))
      // Clicking the whole category cell replaces the list with Back followed by its items in
      // order.
      cells(panel).getChildAt(1).performClick()
      assertEquals(listOf("Back", "warm", "cold"), labels(panel))

      // Index 2 is "cold" in Back, warm, cold.
      contentHolder(panel, 2).performClick()
      assertEquals("cold", editor.stateHandler[FilterSettings::class].filter.id)
      // Back at index 0 returns to the top level.
      cells(panel).getChildAt(0).performClick()
      assertEquals(listOf("None", "Mine"), labels(panel))
    }
  }

  @Test
  fun theSeekBarSetsTheIntensityThatTheSelectedCellShows() = withFilterTool(withTestLut()) { editor, panel ->
    contentHolder(panel, 1).performClick()
    // Progress 40 becomes intensity 0.4, and the selected cell then shows "40%".
    panel.findViewById<SeekBar>(R.id.intensityBar).progress = 40
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(0.4f, editor.stateHandler[FilterSettings::class].intensity, 0.001f)
    assertEquals("40%", contentHolder(panel, 1).findViewById<TextView>(R.id.value).text.toString())
  }
}
