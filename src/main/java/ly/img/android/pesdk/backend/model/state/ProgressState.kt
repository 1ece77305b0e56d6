package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * Tells whether an export is running and passes its progress on.
 */
open class ProgressState : ImglyState() {

    /**
     * Gets the progress of an export, from 0 to 1.
     */
    interface ProgressListener {
        fun onProgress(progress: Float)
    }

    @Volatile
    private var inProgress = false
    private var progressListener: ProgressListener? = null

    fun isInProgress() = inProgress

    fun start() {
        inProgress = true
    }

    fun stop() {
        inProgress = false
    }

    fun onExportStart() = start()

    fun setProgressListener(listener: ProgressListener?) {
        progressListener = listener
    }

    /**
     * Reports the position [current] between [start] and [end].
     */
    fun updateExportProgress(start: Int, end: Int, current: Int) {
        progressListener?.onProgress((current - start).toFloat() / (end - start))
    }

    fun updateExportProgress(start: Long, end: Long, current: Long) {
        progressListener?.onProgress((current - start).toFloat() / (end - start))
    }
}
