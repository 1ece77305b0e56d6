/*
 * A tool panel for the trim feature with a play/pause toggle and two labels: the playback position
 * inside the trim range and the length of that range. onAttached finds the views, wires the toggle
 * to start or stop playback, registers one listener on VideoState and TrimSettings, and fills the
 * views once. onDetached unregisters that listener. The listener moves to the main thread and
 * refreshes the toggle or the labels, depending on the event name. The panel fades and slides
 * vertically by its own height when shown or hidden.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import androidx.annotation.Keep
import ly.img.android.Feature
import ly.img.android.extras.DimensionUtils
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateChangeListener
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.ViewVisibilityListener

open class VideoTrimToolPanel @Keep constructor(stateHandler: EditorStateHandler) : AbstractToolPanel(stateHandler) {
    final override fun feature(): Feature = Feature.TRIM
    override fun getHistorySettings(): Array<Class<out Settings<*>>>? = arrayOf(TrimSettings::class.java)

    override val layoutResource: Int get() = LAYOUT_RESOURCE

    private val trimSettings: TrimSettings = stateHandler.getState(TrimSettings::class.java)
    private val videoState: VideoState = stateHandler.getStateModel(VideoState::class.java)

    /**
     * Fades the panel to 0 while moving it down by its full height over 300 ms.
     */
    override fun createExitAnimator(panelView: View): Animator {
        return AnimatorSet().apply {
            playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
            )
            addListener(ViewVisibilityListener(panelView))
            duration = 300
        }
    }

    /**
     * The reverse of the exit animator: the panel rises from its own height to 0 while fading in,
     * also over 300 ms.
     */
    override fun createShowAnimator(panelView: View): Animator {
        return AnimatorSet().apply {
            playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
            )
            addListener(ViewVisibilityListener(panelView))
            duration = 300
        }
    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)

        durationView = panelView.findViewById(R.id.duration)
        currentTimeView = panelView.findViewById(R.id.currentTime)
        playPauseToggle = panelView.findViewById(R.id.playPauseToggle)

        // Chooses the action from the video's running state, not from the toggle's checked state,
        // so the click follows real playback even if the two disagree.
        playPauseToggle?.setOnClickListener {
            if (videoState.isVideoRunning) {
                videoState.onVideoStop()
            } else {
                videoState.onVideoStart()
            }
        }

        // The same listener instance is added to both state objects, and onDetached removes that
        // instance from both. The two calls below set the views before any event arrives.
        videoState.addListener(stateListener)
        trimSettings.addListener(stateListener)
        updatePlayPauseButton()
        updateTimeLabels()
    }

    override fun onDetached() {
        videoState.removeListener(stateListener)
        trimSettings.removeListener(stateListener)
    }

    /**
     * Updates the toggle and the labels on the main thread when the playback or the trim range
     * changes.
     */
    private val stateListener = StateChangeListener { event ->
        ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadTask() {
            // Playback start and stop refresh the toggle. Presentation time and trim start or end
            // changes refresh the labels. All other events are ignored.
            override fun run() = when (event) {
                "VideoState.VIDEO_START", "VideoState.VIDEO_STOP" -> updatePlayPauseButton()
                "VideoState.PRESENTATION_TIME", "TrimSettings.START_TIME", "TrimSettings.END_TIME" -> updateTimeLabels()
                else -> Unit
            }
        })
    }

    private var durationView: TextView? = null
    private var currentTimeView: TextView? = null
    private var playPauseToggle: ToggleButton? = null

    open fun updatePlayPauseButton() {
        // The toggle is checked while the video is not running.
        playPauseToggle?.isChecked = !videoState.isVideoRunning
    }

    open fun updateTimeLabels() {
        val pTime = videoState.presentationTime
        val startTime = trimSettings.startTimeInNanoseconds
        // A negative end time falls back to videoState.duration multiplied by 1000.
        val endTime = trimSettings.let {
            if (it.endTimeInNanoseconds < 0) {
                videoState.duration * 1000
            } else {
                it.endTimeInNanoseconds
            }
        }

        // Clamped at 0, so a position before the trim start shows 0. Example: position 2 s and
        // start 5 s give 0.
        val passedTime = DimensionUtils.max(pTime - startTime, 0L)

        // Clamped at 0 so an end before the start never gives a negative length.
        val totalLength = DimensionUtils.max(endTime - startTime, 0L)

        currentTimeView?.let {
            // Truncates the nanoseconds to whole seconds, then splits them into minutes and
            // seconds. Example: 125.7e9 ns gives 125 s, floor(125/60) = 2 minutes, and 125 - 120 =
            // 5 seconds.
            val fSeconds = (passedTime / 1000000000.0).toLong().toFloat()
            val fMinutes = Math.floor((fSeconds / 60).toDouble()).toFloat().toLong()
            val remainingSeconds = fSeconds - fMinutes * 60
            it.text = it.resources.getString(R.string.vesdk_trim_current_time,
                    fMinutes, remainingSeconds.toLong())
        }
        durationView?.let {
            // Same split as above, applied to the trim length instead of the playback position.
            val fSeconds = (totalLength / 1000000000.0).toLong().toFloat()
            val fMinutes = Math.floor((fSeconds / 60).toDouble()).toFloat().toLong()
            val remainingSeconds = fSeconds - fMinutes * 60
            it.text = it.resources.getString(R.string.vesdk_trim_duration,
                    fMinutes, remainingSeconds.toLong())
        }
    }

    companion object {
        private val LAYOUT_RESOURCE = R.layout.imgly_panel_tool_video_trim
    }
}
