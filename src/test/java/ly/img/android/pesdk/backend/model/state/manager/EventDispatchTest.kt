/*
 * Tests EditorStateHandler's event delivery to an attached object. SubscriberManager declares
 * SAVE_CLICKED as a synchrony event and CLOSE_CLICKED as a main-thread event. EventClassMapping
 * links Subscriber to that manager, and the Clicks state dispatches events by name. A synchrony
 * event must run on the dispatching thread at once, while a main-thread event must wait until the
 * main looper is idled. A detached subscriber must receive nothing more.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Looper
import ly.img.android.events.`$EventCall_UiStateMenu_CLOSE_CLICKED`
import ly.img.android.events.`$EventCall_UiStateMenu_SAVE_CLICKED`
import ly.img.android.pesdk.ui.mapping.EventClassMapping
import ly.img.android.sdk.PhotoEditorSettingsList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Subscriber {
  /**
   * Each entry records which callback ran and on which thread.
   */
  val calls = mutableListOf<Pair<String, Thread>>()
}

class SubscriberManager : StateManager(),
  `$EventCall_UiStateMenu_SAVE_CLICKED`.Synchrony<Subscriber>,
  `$EventCall_UiStateMenu_CLOSE_CLICKED`.MainThread<Subscriber> {
  /**
   * The two getters tell the handler which delivery mode each event name uses; the callbacks only
   * append to the target's list.
   */
  override fun getSynchronyEvents() = arrayOf("UiStateMenu.SAVE_CLICKED")
  override fun getMainThreadEvents() = arrayOf("UiStateMenu.CLOSE_CLICKED")
  override fun onSaveClicked(target: Subscriber) {
    target.calls += "save" to Thread.currentThread()
  }
  override fun onCloseClicked(target: Subscriber) {
    target.calls += "close" to Thread.currentThread()
  }
}

class Clicks : ImglyState() {
  /**
   * Exposes the protected dispatchEvent so the test can raise events by name.
   */
  fun click(event: String) = dispatchEvent(event)
}

@RunWith(RobolectricTestRunner::class)
class EventDispatchTest {

  @Test
  fun synchronyRunsAtOnceAndMainThreadOnTheLooper() {
    // The mapping names SubscriberManager as the manager for Subscriber.
    EventClassMapping.C_EVENTS[Subscriber::class.java] = SubscriberManager::class.java
    val handler = EditorStateHandler(RuntimeEnvironment.getApplication(), PhotoEditorSettingsList())
    val subscriber = Subscriber()
    handler.attach(subscriber)

    // Both events are raised from a thread other than the main one, so the thread each callback
    // records shows how it was delivered.
    val worker = Thread {
      handler[Clicks::class].click("UiStateMenu.SAVE_CLICKED")
      handler[Clicks::class].click("UiStateMenu.CLOSE_CLICKED")
    }
    worker.start()
    worker.join()
    // Once the worker has finished, only the synchrony callback has run, on the worker itself.
    assertEquals(listOf("save" to worker), subscriber.calls)

    // Idling the main looper runs the posted close callback on the main thread.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("save" to worker, "close" to Looper.getMainLooper().thread), subscriber.calls)

    handler.detach(subscriber)
    // After detach, another save dispatch must not add a call, so the count stays at 2.
    handler[Clicks::class].click("UiStateMenu.SAVE_CLICKED")
    assertEquals(2, subscriber.calls.size)
  }
}
