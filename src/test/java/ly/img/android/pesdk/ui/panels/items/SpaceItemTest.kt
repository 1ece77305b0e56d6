/*
 * Checks `SpaceItem.addGroups` for one input: the three-item group is added as is, the one-item
 * groups get 48-pixel spaces on both sides, the null entry is dropped, and a `FlexibleSpaceItem`
 * separates the groups. The attached adapter mirrors the list in the bar. A parcel round trip of a
 * `SpaceItem` keeps its size.
 */
package ly.img.android.pesdk.ui.panels.items

import android.widget.LinearLayout
import ly.img.android.AppContextProvider
import ly.img.android.pesdk.ui.adapter.ItemAdapter
import ly.img.android.pesdk.utils.ObservableList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpaceItemTest {

  // Held here: the list holds its adapter only weakly.
  private val adapter = ItemAdapter<AbstractItem>()

  @Test
  fun addGroupsPadsTowardsTheCenterAndTheAdapterFollows() {
    val a = SpaceItem(1)
    val b = SpaceItem(2)
    val c = SpaceItem(3)
    val list = ObservableList<AbstractItem>()
    val bar = LinearLayout(AppContextProvider.getAppContext())
    adapter.apply { setData(list); attachTo(bar) }

    // Worked: [a,b,c] → a b c; [a] → 48 a 48; [b,null] → 48 b 48.
    SpaceItem.addGroups(48, list, listOf(listOf(a, b, c), listOf(a), listOf(b, null)))

    // a b c | 48 a 48 | 48 b 48, with flexible spaces between the groups
    val expected = listOf("a", "b", "c", "F", "48", "a", "48", "F", "48", "b", "48")
    // Identity tells the given items apart from the spaces that `addGroups` creates.
    assertEquals(expected, list.map {
      when {
        it === a -> "a"
        it === b -> "b"
        it === c -> "c"
        it is FlexibleSpaceItem -> "F"
        else -> (it as SpaceItem).getSize().toString()
      }
    })
    assertEquals(list.size, bar.childCount)
    // Child 4 is the 48-pixel space before a, with width 48.
    assertEquals(48, bar.getChildAt(4).layoutParams.width)
    // Child 3 is the flexible space between the first two groups, with weight 1.
    assertEquals(1f, (bar.getChildAt(3).layoutParams as LinearLayout.LayoutParams).weight)

    val parcel = android.os.Parcel.obtain()
    c.writeToParcel(parcel, 0)
    // The parcel is rewound to the start before it is read back.
    parcel.setDataPosition(0)
    assertEquals(3, SpaceItem.CREATOR.createFromParcel(parcel).getSize())
    parcel.recycle()
  }
}
