/*
 * Connects nine editor events to RoxLoadOperation targets, all as Synchrony handlers run on the
 * dispatching thread. StateManager finds each handler through the implemented interfaces and calls
 * it only when its event name is also in EVENTS. Trim handlers read the current TrimSettings
 * through getState, which needs the state handler passed in by bind.
 */
package ly.img.android.pesdk.backend.operator.roxoperator

import ly.img.android.events.`$EventCall_EditorSaveState_EXPORT_DONE`
import ly.img.android.events.`$EventCall_EditorSaveState_EXPORT_START`
import ly.img.android.events.`$EventCall_EditorShowState_PAUSE`
import ly.img.android.events.`$EventCall_EditorShowState_RESUME`
import ly.img.android.events.`$EventCall_TrimSettings_END_TIME`
import ly.img.android.events.`$EventCall_TrimSettings_START_TIME`
import ly.img.android.events.`$EventCall_VideoState_REQUEST_SEEK`
import ly.img.android.events.`$EventCall_VideoState_VIDEO_START`
import ly.img.android.events.`$EventCall_VideoState_VIDEO_STOP`
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.manager.StateManager

/**
 * Passes the playback, seek and trim changes, the stage view coming and going and the export
 * starting and ending on to the video of the [RoxLoadOperation]s.
 */
class LoadOperator : StateManager(),
    `$EventCall_VideoState_VIDEO_START`.Synchrony<RoxLoadOperation>,
    `$EventCall_VideoState_VIDEO_STOP`.Synchrony<RoxLoadOperation>,
    `$EventCall_VideoState_REQUEST_SEEK`.Synchrony<RoxLoadOperation>,
    `$EventCall_TrimSettings_START_TIME`.Synchrony<RoxLoadOperation>,
    `$EventCall_TrimSettings_END_TIME`.Synchrony<RoxLoadOperation>,
    `$EventCall_EditorShowState_PAUSE`.Synchrony<RoxLoadOperation>,
    `$EventCall_EditorShowState_RESUME`.Synchrony<RoxLoadOperation>,
    `$EventCall_EditorSaveState_EXPORT_START`.Synchrony<RoxLoadOperation>,
    `$EventCall_EditorSaveState_EXPORT_DONE`.Synchrony<RoxLoadOperation> {

  /**
   * A name listed here without a matching interface does nothing; an interface whose event is
   * missing here is never called.
   */
  override fun getSynchronyEvents() = EVENTS

  /**
   * Empty, so trigger never posts a main-thread task for this manager.
   */
  override fun getMainThreadEvents() = arrayOf<String>()

  override fun onVideoStart(target: RoxLoadOperation) = target.playVideo()

  override fun onVideoStop(target: RoxLoadOperation) = target.pauseVideo()

  override fun onRequestSeek(target: RoxLoadOperation) = target.applyVideoPosition()

  override fun onTrimStartTime(target: RoxLoadOperation) {
    // A new start time updates the range and also applies the start; a new end time only updates
    // the range.
    target.updateVideoRange(getState(TrimSettings::class.java))
    target.applyTrimStart(getState(TrimSettings::class.java))
  }

  override fun onTrimEndTime(target: RoxLoadOperation) = target.updateVideoRange(getState(TrimSettings::class.java))

  override fun onPause(target: RoxLoadOperation) = target.stopVideo()

  override fun onResume(target: RoxLoadOperation) = target.resumeVideo()

  override fun onExportStart(target: RoxLoadOperation) = target.startVideo()

  override fun onExportDone(target: RoxLoadOperation) = target.seekVideoToState()

  private companion object {
    // trigger checks these strings against the dispatched event name, so each must match its event
    // exactly.
    val EVENTS = arrayOf(
        "VideoState.VIDEO_START", "VideoState.VIDEO_STOP", "VideoState.REQUEST_SEEK",
        "TrimSettings.START_TIME", "TrimSettings.END_TIME", "EditorShowState.PAUSE", "EditorShowState.RESUME",
        "EditorSaveState.EXPORT_START", "EditorSaveState.EXPORT_DONE"
    )
  }
}
