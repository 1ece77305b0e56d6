package ly.img.android.pesdk.utils

/**
 * What a [LoopThread] hands its action: the action loops while [running] is true and may clear it
 * to end itself.
 */
interface LoopState {
  var running: Boolean
}

/**
 * A thread that runs [action] once; the action loops on the [LoopState] it gets.
 */
class LoopThread(name: String, private val action: (LoopState) -> Unit) : Thread(name), LoopState {

  @Volatile
  override var running = true

  override fun run() {
    try {
      action(this)
    } finally {
      running = false
    }
  }

  /**
   * Waits for the action to end. With [withInterupt] [running] is cleared and the thread
   * interrupted first; without, the action ends by itself.
   */
  fun stopThread(withInterupt: Boolean) {
    if (withInterupt) {
      running = false
      interrupt()
    }
    if (currentThread() !== this) {
      join()
    }
  }
}
