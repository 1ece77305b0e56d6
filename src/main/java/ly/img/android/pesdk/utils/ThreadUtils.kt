package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The editor's threads: one worker thread for background tasks, the main thread, and the locks
 * that keep renders and exports apart.
 */
class ThreadUtils private constructor() {

  private val executor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "ImglyWorker").apply { isDaemon = true }
  }

  /**
   * Queues the task on the worker. A task that is already queued and not yet started is queued
   * only once.
   */
  fun addTask(task: Task) {
    if (task.queued.compareAndSet(false, true)) {
      executor.execute {
        task.queued.set(false)
        task.run()
      }
    }
  }

  /**
   * A task for the worker thread.
   */
  abstract class Task(val name: String) : Runnable {
    internal val queued = AtomicBoolean(false)

    fun execute() = getWorker().addTask(this)

    fun schedule() = execute()
  }

  /**
   * A named worker task; every instance is queued on its own.
   */
  abstract class NamedTask(name: String) : Task(name)

  /**
   * A task for the main thread.
   */
  abstract class MainThreadTask : Runnable

  /**
   * A result that one thread waits for until another sets it.
   */
  class MainThreadJob<T> {
    @Volatile private var done = CountDownLatch(1)
    @Volatile private var value: T? = null

    fun start() {
      done = CountDownLatch(1)
    }

    var result: T?
      get() {
        done.await()
        return value
      }
      set(value) {
        this.value = value
        done.countDown()
      }
  }

  companion object {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val workerThread by lazy { ThreadUtils() }

    private val renderLock = Semaphore(1, true)
    private val exportLock = Semaphore(1, true)
    private val glRenderHeld = AtomicBoolean(false)

    @JvmStatic
    fun getWorker(): ThreadUtils = workerThread

    @JvmStatic
    fun getInstance(): ThreadUtils = workerThread

    @JvmStatic
    fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

    /**
     * Runs the task at once on the main thread, or posts it there from any other thread.
     */
    @JvmStatic
    fun runOnMainThread(task: MainThreadTask) {
      if (isMainThread()) task.run() else mainHandler.post(task)
    }

    /**
     * Runs the block on the main thread and returns its value; other threads wait for it.
     */
    @JvmStatic
    fun <T> runOnMainThread(block: () -> T): T {
      if (isMainThread()) return block()
      val job = MainThreadJob<T>()
      mainHandler.post { job.result = block() }
      @Suppress("UNCHECKED_CAST")
      return job.result as T
    }

    /** Held while a render without a view runs. */
    @JvmStatic
    fun acquireRenderLock() = renderLock.acquire()

    @JvmStatic
    fun releaseRenderLock() = renderLock.release()

    /** Held while an export renders, so that two exports never run at once. */
    @JvmStatic
    fun acquireExportLock() = exportLock.acquire()

    @JvmStatic
    fun releaseExportLock() = exportLock.release()

    /** Marks an editor in the foreground. */
    @JvmStatic
    fun acquireGlRender() = glRenderHeld.set(true)

    /** Clears the foreground mark; a second call does nothing. */
    @JvmStatic
    fun saveReleaseGlRender() = glRenderHeld.set(false)
  }
}
