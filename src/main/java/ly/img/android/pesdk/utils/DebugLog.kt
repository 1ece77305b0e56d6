package ly.img.android.pesdk.utils

import android.util.Log

object DebugLog {
  @JvmStatic
  fun log(tag: String, message: String) {
    Log.d(tag, message)
  }

  /**
   * @return the calling thread and its stack, for a log message.
   */
  @JvmStatic
  fun getLogInfo(): String = Thread.currentThread().let { thread ->
    "Thread " + thread.name + "\n" + thread.stackTrace.drop(3).joinToString("\n") { "  at $it" }
  }
}
