package ly.img.android.result

import android.net.Uri
import ly.img.android.EditorProduct
import ly.img.android.sdk.common.result.data.EditorResultStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorResultTest {

  @Test
  fun builderWritesWhatTheResultReadsBack() {
    val builder = EditorResult.Builder(EditorResultStatus.EXPORT_DONE)
    builder.sourceUri = Uri.parse("file:///tmp/in.jpg")
    builder.resultUri = Uri.parse("file:///tmp/out.jpg")
    builder.setProduct(EditorProduct.PESDK)

    val result = EditorResult(builder.intent)
    assertEquals(EditorResult.ResultStatus.EXPORT_DONE, result.getResultStatus())
    assertEquals(EditorProduct.PESDK, result.getProduct())
    assertEquals(Uri.parse("file:///tmp/in.jpg"), result.getSourceUri())
    assertEquals(Uri.parse("file:///tmp/out.jpg"), result.getResultUri())
  }
}
