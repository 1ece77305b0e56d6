/*
 * Builds filter cells without an activity. `EditorContext` themes the application context and
 * hands out an `EditorStateHandler`, so the item views inflated by `ItemAdapter` into a
 * `LinearLayout` with this context can find the asset config and filter settings. The test checks
 * a cell's label, that its preview holds the `LutFilter` found by id, and that the value text
 * shows the intensity only while a LUT cell is selected.
 */
package ly.img.android.pesdk.ui.viewholder

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.filter.LutFilter
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.ui.activity.ImgLyContext
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.ui.panels.FilterPreviewView
import ly.img.android.pesdk.ui.panels.items.FilterItem
import ly.img.android.sdk.PhotoEditorSettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The context of an editor, as the item views find their state handler in it. */
class EditorContext(private val handler: EditorStateHandler) : ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_DeviceDefault), ImgLyContext {
  /**
   * Reads from the handler on each call, so the cells see state set after the context was made.
   */
  override fun getAssetConfig() = handler[AssetConfig::class]
  override fun getInflater(): LayoutInflater = LayoutInflater.from(this)
  /**
   * The themed-context variant throws, so the cells built here must not use it.
   */
  override fun getThemedContext(themeID: Int): ImgLyActivity.ThemedContext = throw UnsupportedOperationException()
  /**
   * The theme id is ignored, and the plain inflater is returned.
   */
  override fun getInflater(themeID: Int): LayoutInflater = inflater
  override fun getStateHandler() = handler
}

@RunWith(RobolectricTestRunner::class)
class ImageFilterViewHolderTest {

  @Test
  fun filterCellsShowLabelPreviewAndTheIntensityOnlyWhileSelected() {
    val handler = EditorStateHandler(RuntimeEnvironment.getApplication(), PhotoEditorSettingsList())
    val lut = LutFilter("test_lut", ImageSource.create(R.drawable.imgly_broken_or_missing_file), 8, 8, 512)
    // Registering the filter lets the id "test_lut" resolve to this very object.
    handler[AssetConfig::class].addConfigs(lut)
    // 0.75 is shown as "75%".
    handler[FilterSettings::class].intensity = 0.75f
    val list = LinearLayout(EditorContext(handler))
    ItemAdapter<FilterItem>().apply {
      setData(listOf(FilterItem("imgly_filter_none", "None"), FilterItem("test_lut", "Warm")))
      attachTo(list)
    }
    val none = list.getChildAt(0)
    val warm = list.getChildAt(1)

    assertEquals("Warm", warm.findViewById<TextView>(R.id.label).text.toString())
    val preview = warm.findViewById<FilterPreviewView>(R.id.filterPreview)
    // Reads the view's private `filter` field; `assertSame` requires the instance from
    // `AssetConfig` itself.
    assertSame(lut, FilterPreviewView::class.java.getDeclaredField("filter").apply { isAccessible = true }.get(preview))
    val value = warm.findViewById<TextView>(R.id.value)
    // Hidden until the cell is selected.
    assertEquals(View.INVISIBLE, value.visibility)

    warm.findViewById<View>(R.id.contentHolder).performClick()
    assertEquals(View.VISIBLE, value.visibility)
    assertEquals("75%", value.text.toString())

    // No filter has no intensity to show.
    none.findViewById<View>(R.id.contentHolder).performClick()
    // Selecting None hides the Warm cell's value again, because the selection has moved.
    assertEquals(View.INVISIBLE, value.visibility)
    assertEquals(View.INVISIBLE, none.findViewById<TextView>(R.id.value).visibility)
  }
}
