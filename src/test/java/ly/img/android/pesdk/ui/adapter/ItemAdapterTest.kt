/*
 * Checks that `ItemAdapter`, given an `ObservableList` and attached to a plain `LinearLayout`,
 * creates one child view per item and binds each one. It tracks the selected item and forwards
 * clicks to its listener. Replacing an item in the list re-binds that item's view in place, as the
 * toggled undo option shows.
 */
package ly.img.android.pesdk.ui.adapter

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ly.img.android.AppContextProvider
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.panels.items.AbstractItem
import ly.img.android.pesdk.ui.panels.items.DrawableToggleOptionItem
import ly.img.android.pesdk.ui.panels.items.ToolItem
import ly.img.android.pesdk.utils.ObservableList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemAdapterTest {

  @Test
  fun bindsItemsThroughTheirHoldersAndDispatchesClicks() {
    // The label resource is `android.R.string.ok`, so the bound text is "OK".
    val tool = ToolItem("imgly_tool_filter", android.R.string.ok, ImageSource.create(R.drawable.imgly_broken_or_missing_file))
    // Untoggled, so its view is bound disabled.
    val undo = DrawableToggleOptionItem(0, R.drawable.imgly_broken_or_missing_file, false)
    val list = ObservableList<AbstractItem>().apply { add(tool); add(undo) }
    val bar = LinearLayout(AppContextProvider.getAppContext())
    val clicked = ArrayList<AbstractItem>()
    val adapter = ItemAdapter<AbstractItem>()
    adapter.setOnItemClickListener(object : ItemAdapter.OnItemClickListener<AbstractItem> {
      override fun onItemClick(entity: AbstractItem) {
        clicked.add(entity)
      }
    })
    adapter.setData(list)
    adapter.attachTo(bar)

    val toolView = bar.getChildAt(0)
    assertEquals("OK", toolView.findViewById<TextView>(ly.img.android.pesdk.ui.R.id.label).text.toString())
    assertNotNull(toolView.findViewById<ImageView>(ly.img.android.pesdk.ui.R.id.icon).drawable)
    assertFalse(bar.getChildAt(1).isEnabled)

    // A tool click both selects the item and reaches the listener.
    toolView.performClick()
    assertEquals(tool, adapter.selection)
    assertTrue(toolView.isSelected)

    undo.setToggled(true)
    // Assigning the item back into the list notifies the adapter, which re-binds child 1 with the
    // toggled, enabled state.
    list[1] = undo
    assertTrue(bar.getChildAt(1).isEnabled)
    bar.getChildAt(1).performClick()
    // The option click reaches the listener but does not take the selection, so the tool stays
    // selected.
    assertEquals(listOf(tool, undo), clicked)
    assertEquals(tool, adapter.selection)
    assertTrue(bar.getChildAt(0).isSelected)
  }
}
