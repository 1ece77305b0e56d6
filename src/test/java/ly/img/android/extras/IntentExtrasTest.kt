/*
 * Checks two things. IntentExtras must store typed values in an Intent and return them by key and
 * class. The writeValue and readValue helpers must carry a map of mixed values, including a nested
 * map and an ImageSize, through a Parcel and back to an equal map.
 */
package ly.img.android.extras

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import ly.img.android.result.ImageSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntentExtrasTest {

  @Test
  fun putExtraAndReadBack() {
    val intent = Intent()
    IntentExtras.putExtra(intent, "quality", Int::class, 80)
    // The third ImageSize argument is 90; the read-back value is expected to equal ImageSize(300,
    // 400), with width and height swapped.
    IntentExtras.putExtra(intent, "size", ImageSize::class, ImageSize(400, 300, 90))
    IntentExtras.putExtra(intent, "uri", Uri::class, Uri.parse("file:///tmp/a.jpg"))

    assertEquals(80, IntentExtras.getExtra<Int>(intent, "quality", Int::class))
    assertEquals(ImageSize(300, 400), IntentExtras.getExtra<ImageSize>(intent, "size", ImageSize::class))
    assertEquals(Uri.parse("file:///tmp/a.jpg"), IntentExtras.getExtra<Uri>(intent, "uri", Uri::class))
    // A key that was never put reads back as null, not as a default number.
    assertNull(IntentExtras.getExtra<Int>(intent, "missing", Int::class))
  }

  @Test
  fun parcelValuesKeepAMapOfMixedValues() {
    val map = hashMapOf<Any?, Any?>("name" to "a", "size" to ImageSize(4, 3), "nested" to hashMapOf<Any?, Any?>(1 to 2L))
    val parcel = Parcel.obtain()
    writeValue(parcel, map, map.javaClass)
    // The data position must be reset to 0 before reading, or readValue would start after the
    // written data.
    parcel.setDataPosition(0)
    assertEquals(map, readValue(parcel, HashMap::class.java))
    parcel.recycle()
  }
}
