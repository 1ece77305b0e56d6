package ly.img.android.events

// Each class stands for one event: EVENT is its name, and a StateManager implements its
// Synchrony interface to be called on the dispatching thread, its MainThread interface to be
// called on the main thread.

class `$EventCall_UiStateMenu_ACCEPT_CLICKED` {
  interface MainThread<T> { fun onAcceptClicked(target: T) }
  companion object { const val EVENT = "UiStateMenu.ACCEPT_CLICKED" }
}

class `$EventCall_UiStateMenu_CANCEL_CLICKED` {
  interface MainThread<T> { fun onCancelClicked(target: T) }
  companion object { const val EVENT = "UiStateMenu.CANCEL_CLICKED" }
}

class `$EventCall_UiStateMenu_CLOSE_CLICKED` {
  interface MainThread<T> { fun onCloseClicked(target: T) }
  companion object { const val EVENT = "UiStateMenu.CLOSE_CLICKED" }
}

class `$EventCall_UiStateMenu_SAVE_CLICKED` {
  interface Synchrony<T> { fun onSaveClicked(target: T) }
  companion object { const val EVENT = "UiStateMenu.SAVE_CLICKED" }
}

class `$EventCall_UiStateMenu_ENTER_GROUND` {
  interface MainThread<T> { fun onEnterGround(target: T) }
  companion object { const val EVENT = "UiStateMenu.ENTER_GROUND" }
}

class `$EventCall_LoadState_SOURCE_IS_BROKEN` {
  interface MainThread<T> { fun onSourceIsBroken(target: T) }
  companion object { const val EVENT = "LoadState.SOURCE_IS_BROKEN" }
}

class `$EventCall_LoadState_SOURCE_IS_UNSUPPORTED` {
  interface MainThread<T> { fun onSourceIsUnsupported(target: T) }
  companion object { const val EVENT = "LoadState.SOURCE_IS_UNSUPPORTED" }
}

class `$EventCall_EditorSaveState_EXPORT_START_IN_BACKGROUND` {
  interface MainThread<T> { fun onExportStartInBackground(target: T) }
  companion object { const val EVENT = "EditorSaveState.EXPORT_START_IN_BACKGROUND" }
}

class `$EventCall_EditorSaveState_EXPORT_START` {
  interface Synchrony<T> { fun onExportStart(target: T) }
  companion object { const val EVENT = "EditorSaveState.EXPORT_START" }
}

class `$EventCall_EditorSaveState_EXPORT_DONE` {
  interface Synchrony<T> { fun onExportDone(target: T) }
  companion object { const val EVENT = "EditorSaveState.EXPORT_DONE" }
}

class `$EventCall_EditorShowState_IMAGE_RECT` {
  interface MainThread<T> { fun onImageRect(target: T) }
  companion object { const val EVENT = "EditorShowState.IMAGE_RECT" }
}

class `$EventCall_EditorShowState_UI_OVERLAY_INVALID` {
  interface MainThread<T> { fun onUiOverlayInvalid(target: T) }
  companion object { const val EVENT = "EditorShowState.UI_OVERLAY_INVALID" }
}

class `$EventCall_EditorShowState_TRANSFORMATION` {
  interface MainThread<T> { fun onTransformation(target: T) }
  interface Synchrony<T> { fun onTransformationSync(target: T) }
  companion object { const val EVENT = "EditorShowState.TRANSFORMATION" }
}

class `$EventCall_EditorShowState_STAGE_OVERLAP` {
  interface MainThread<T> { fun onStageOverlap(target: T) }
  companion object { const val EVENT = "EditorShowState.STAGE_OVERLAP" }
}

class `$EventCall_EditorShowState_RESUME` {
  interface Synchrony<T> { fun onResume(target: T) }
  companion object { const val EVENT = "EditorShowState.RESUME" }
}

class `$EventCall_EditorShowState_PREVIEW_DIRTY` {
  interface Synchrony<T> { fun onPreviewDirty(target: T) }
  companion object { const val EVENT = "EditorShowState.PREVIEW_DIRTY" }
}

class `$EventCall_EditorShowState_PAUSE` {
  interface Synchrony<T> { fun onPause(target: T) }
  companion object { const val EVENT = "EditorShowState.PAUSE" }
}

class `$EventCall_LayerListSettings_LAYER_LIST` {
  interface Synchrony<T> { fun onLayerList(target: T) }
  companion object { const val EVENT = "LayerListSettings.LAYER_LIST" }
}

class `$EventCall_LayerListSettings_PREVIEW_DIRTY` {
  interface Synchrony<T> { fun onPreviewDirtyLayer(target: T) }
  companion object { const val EVENT = "LayerListSettings.PREVIEW_DIRTY" }
}

class `$EventCall_LayerListSettings_SELECTED_LAYER` {
  interface MainThread<T> { fun onSelectedLayer(target: T) }
  companion object { const val EVENT = "LayerListSettings.SELECTED_LAYER" }
}

class `$EventCall_LayerListSettings_BACKGROUND_COLOR` {
  interface Synchrony<T> { fun onBackgroundColor(target: T) }
  companion object { const val EVENT = "LayerListSettings.BACKGROUND_COLOR" }
}

class `$EventCall_TransformSettings_CROP_RECT_TRANSLATE` {
  interface Synchrony<T> { fun onCropRectTranslate(target: T) }
  companion object { const val EVENT = "TransformSettings.CROP_RECT_TRANSLATE" }
}

class `$EventCall_FilterSettings_INTENSITY` {
  interface Synchrony<T> { fun onIntensityChanged(target: T) }
  companion object { const val EVENT = "FilterSettings.INTENSITY" }
}

class `$EventCall_FilterSettings_FILTER` {
  interface Synchrony<T> { fun onFilterChanged(target: T) }
  companion object { const val EVENT = "FilterSettings.FILTER" }
}

class `$EventCall_VideoState_VIDEO_START` {
  interface Synchrony<T> { fun onVideoStart(target: T) }
  companion object { const val EVENT = "VideoState.VIDEO_START" }
}

class `$EventCall_VideoState_VIDEO_STOP` {
  interface Synchrony<T> { fun onVideoStop(target: T) }
  companion object { const val EVENT = "VideoState.VIDEO_STOP" }
}

class `$EventCall_VideoState_REQUEST_SEEK` {
  interface Synchrony<T> { fun onRequestSeek(target: T) }
  companion object { const val EVENT = "VideoState.REQUEST_SEEK" }
}

class `$EventCall_TrimSettings_START_TIME` {
  interface Synchrony<T> { fun onTrimStartTime(target: T) }
  companion object { const val EVENT = "TrimSettings.START_TIME" }
}

class `$EventCall_TrimSettings_END_TIME` {
  interface Synchrony<T> { fun onTrimEndTime(target: T) }
  companion object { const val EVENT = "TrimSettings.END_TIME" }
}
