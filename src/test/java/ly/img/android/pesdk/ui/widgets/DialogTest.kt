/*
 * Checks `ConfirmCancelDialog` and `ErrorDialog` added to a `FrameLayout` content root. Each
 * `show` adds the dialog, and each tap reports a Boolean to the listener and removes the dialog
 * again. The confirm dialog fades in from alpha 0 to 1 within 400 ms of looper time. Agree reports
 * true, while disagree, a background tap and `dismissFrom` report false. The error dialog reports
 * true for both agree and a background tap.
 */
package ly.img.android.pesdk.ui.widgets

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import java.time.Duration
import ly.img.android.pesdk.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogTest {

  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val root = FrameLayout(activity).also { activity.setContentView(it) }

  @Test
  fun confirmDialogFadesInAndReportsAgreeDisagreeAndBack() {
    val results = ArrayList<Boolean>()
    // `setListener` returns the dialog, so it chains onto the constructor.
    val dialog = ConfirmCancelDialog(activity).setListener { results.add(it) }
    dialog.show(root)
    assertEquals(0f, dialog.alpha)
    // Advances the looper clock 400 ms, which runs the fade-in to its end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    assertEquals(1f, dialog.alpha)
    dialog.findViewById<View>(R.id.agreeButton).performClick()
    assertNull(root.findViewById(R.id.confirmCancelDialogId))

    // The same instance can be shown again once it has been removed.
    dialog.show(root)
    dialog.findViewById<View>(R.id.disagreeButton).performClick()
    dialog.show(root)
    dialog.findViewById<View>(R.id.notificationBackground).performClick()
    dialog.show(root)
    // True while a dialog was present and has been dismissed, false once none is left; the
    // dismissal reports false, the fourth result.
    assertTrue(ConfirmCancelDialog.dismissFrom(root))
    assertFalse(ConfirmCancelDialog.dismissFrom(root))
    assertEquals(listOf(true, false, false, false), results)
    assertEquals(0, root.childCount)
  }

  @Test
  fun errorDialogReportsTrueOnEveryTap() {
    val results = ArrayList<Boolean>()
    val dialog = ErrorDialog(activity).setListener { results.add(it) }
    dialog.show(root)
    // The error dialog carries `confirmDialogId`, the id `EditorActivityTest` waits for when the
    // source is broken.
    assertEquals(dialog, root.findViewById(R.id.confirmDialogId))
    dialog.findViewById<View>(R.id.agreeButton).performClick()
    dialog.show(root)
    dialog.findViewById<View>(R.id.notificationBackground).performClick()
    assertEquals(listOf(true, true), results)
    assertEquals(0, root.childCount)
  }
}
