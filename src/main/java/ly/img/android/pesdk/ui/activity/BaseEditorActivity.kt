package ly.img.android.pesdk.ui.activity

import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The base of the editor activities.
 */
open class BaseEditorActivity : ImgLyActivity() {

  /**
   * Runs the task at once on the main thread, or posts it there from any other thread.
   */
  fun runOnMainThread(task: ThreadUtils.MainThreadTask) = ThreadUtils.runOnMainThread(task)
}
