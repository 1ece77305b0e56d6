/*
 * Routes editor state events to GlStageView subscribers. Two static arrays name the events handled
 * on the main thread and those handled synchronously. The handlers call back into the stage to
 * invalidate it, refresh its show state, resize layers, apply the background colour or request a
 * render. When a stage is added, add() immediately replays the matching updates for each event
 * name present in the inherited events collection. A new stage therefore starts in step with the
 * current state instead of waiting for the next event.
 */
package ly.img.android.pesdk.backend.views;

import ly.img.android.events.$EventCall_EditorShowState_PAUSE;
import ly.img.android.events.$EventCall_EditorShowState_PREVIEW_DIRTY;
import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.events.$EventCall_EditorShowState_STAGE_OVERLAP;
import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.events.$EventCall_EditorShowState_UI_OVERLAY_INVALID;
import ly.img.android.events.$EventCall_LayerListSettings_BACKGROUND_COLOR;
import ly.img.android.events.$EventCall_LayerListSettings_LAYER_LIST;
import ly.img.android.events.$EventCall_LayerListSettings_PREVIEW_DIRTY;
import ly.img.android.events.$EventCall_TransformSettings_CROP_RECT_TRANSLATE;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateManager;

@Deprecated
public class ShowStateSubscriber
  extends StateManager
  implements $EventCall_EditorShowState_UI_OVERLAY_INVALID.MainThread<GlStageView>,
  $EventCall_EditorShowState_TRANSFORMATION.MainThread<GlStageView>,
  $EventCall_EditorShowState_STAGE_OVERLAP.MainThread<GlStageView>,
  $EventCall_EditorShowState_TRANSFORMATION.Synchrony<GlStageView>,
  $EventCall_LayerListSettings_LAYER_LIST.Synchrony<GlStageView>,
  $EventCall_LayerListSettings_PREVIEW_DIRTY.Synchrony<GlStageView>,
  $EventCall_EditorShowState_RESUME.Synchrony<GlStageView>,
  $EventCall_LayerListSettings_BACKGROUND_COLOR.Synchrony<GlStageView>,
  $EventCall_EditorShowState_PREVIEW_DIRTY.Synchrony<GlStageView>,
  $EventCall_EditorShowState_PAUSE.Synchrony<GlStageView>,
  $EventCall_TransformSettings_CROP_RECT_TRANSLATE.Synchrony<GlStageView> {

  // region event binding

  private static final java.lang.String[] synchronyEvents = { // 8 events
    "EditorShowState.TRANSFORMATION"
    , "LayerListSettings.LAYER_LIST"
    , "LayerListSettings.PREVIEW_DIRTY"
    , "EditorShowState.RESUME"
    , "LayerListSettings.BACKGROUND_COLOR"
    , "EditorShowState.PREVIEW_DIRTY"
    , "EditorShowState.PAUSE"
    , "TransformSettings.CROP_RECT_TRANSLATE"
  };
  /**
   * TRANSFORMATION appears in both arrays, and both its MainThread and Synchrony interfaces are
   * implemented. A stage therefore gets onTransformation on the main thread and
   * onTransformationSync synchronously, and both pass the current EditorShowState.
   */
  private static final java.lang.String[] mainThreadEvents = { // 3 events
    "EditorShowState.UI_OVERLAY_INVALID"
    , "EditorShowState.TRANSFORMATION"
    , "EditorShowState.STAGE_OVERLAP"
  };

  @Override
  public void onUiOverlayInvalid(ly.img.android.pesdk.backend.views.GlStageView view) {
    view.invalidate();
  }

  @Override
  public void onTransformation(ly.img.android.pesdk.backend.views.GlStageView view) {
    // The state is read when the event is handled, so the stage sees the latest show state.
    view.onShowStateUpdated(getState(EditorShowState.class));
  }

  @Override
  public void onStageOverlap(ly.img.android.pesdk.backend.views.GlStageView view) {
    view.requestRender();
  }

  // region synchrony events

  @Override
  public void onTransformationSync(ly.img.android.pesdk.backend.views.GlStageView view) {
    view.onShowStateUpdated(getState(EditorShowState.class));
  }

  @Override
  public void onLayerList(ly.img.android.pesdk.backend.views.GlStageView view) {
    // Layer sizes are updated first so that the requested render uses the new sizes.
    view.updateLayerSizes();
    view.requestRender();
  }

  @Override
  public void onPreviewDirtyLayer(ly.img.android.pesdk.backend.views.GlStageView view) {
    view.requestRender();
  }

  @Override
  public void onResume(ly.img.android.pesdk.backend.views.GlStageView view) {
    // Resume repeats the layer-list work, so sizes are refreshed before the frame is rendered
    // again.
    view.updateLayerSizes();
    view.requestRender();
  }

  @Override
  public void onBackgroundColor(ly.img.android.pesdk.backend.views.GlStageView view) {
    // The colour comes from the LayerListSettings model held by this manager and is applied on the
    // calling thread.
    view.applyBackgroundColor(getState(LayerListSettings.class));
  }

  @Override
  public void onPreviewDirty(ly.img.android.pesdk.backend.views.GlStageView view) {
    view.requestRender();
  }

  @Override
  public void onPause(ly.img.android.pesdk.backend.views.GlStageView view) {
    view.requestRender();
  }

  @Override
  public void onCropRectTranslate(ly.img.android.pesdk.backend.views.GlStageView view) {
    view.requestRender();
  }

  /**
   * Returns the same static array on every call, so a caller that modifies it changes it for all
   * instances.
   */
  @Override
  public java.lang.String[] getSynchronyEvents() {
    return synchronyEvents;
  }

  @Override
  public java.lang.String[] getMainThreadEvents() {
    return mainThreadEvents;
  }
  // endregion

  // endregion

  @Override
  public synchronized void add(final Object o) {
    // A subscriber that is not a GlStageView throws ClassCastException here, before it is
    // registered by super.add.
    final ly.img.android.pesdk.backend.views.GlStageView stage = (ly.img.android.pesdk.backend.views.GlStageView) o;
    super.add(stage);

    // Each check below brings the newly added stage up to date at once, in the same way the
    // matching event handler would.
    if (events.contains("EditorShowState.UI_OVERLAY_INVALID")) {
      // Android view invalidation belongs on the main thread, so it is posted there because add
      // may run on another thread.
      ly.img.android.pesdk.utils.ThreadUtils.runOnMainThread(new ly.img.android.pesdk.utils.ThreadUtils.MainThreadTask() {

        @Override
        public void run() {
          stage.invalidate();
        }
      });
    }

    if (events.contains("LayerListSettings.BACKGROUND_COLOR")) {
      // Unlike the posted tasks, this runs synchronously on the thread calling add.
      stage.applyBackgroundColor(getState(LayerListSettings.class));
    }

    if (events.contains("EditorShowState.TRANSFORMATION")) {
      ly.img.android.pesdk.utils.ThreadUtils.runOnMainThread(new ly.img.android.pesdk.utils.ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          // Runs later on the main thread and reads the show state at that moment, not when add
          // was called.
          stage.onShowStateUpdated(getState(EditorShowState.class));
        }
      });
    }

    if (events.contains("LayerListSettings.LAYER_LIST")) {
      // This runs before the final render request below. For example, with LAYER_LIST and
      // PREVIEW_DIRTY subscribed, sizes are updated once and requestRender is called once at the
      // end.
      stage.updateLayerSizes();
    }

    if (events.contains("EditorShowState.STAGE_OVERLAP")) {
      ly.img.android.pesdk.utils.ThreadUtils.runOnMainThread(new ly.img.android.pesdk.utils.ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          stage.requestRender();
        }
      });
    }

    // A single requestRender() covers all these events, so a stage subscribed to several renders
    // once, after the updates above.
    if (events.contains("EditorShowState.TRANSFORMATION")
      || events.contains("EditorShowState.PREVIEW_DIRTY")
      || events.contains("LayerListSettings.LAYER_LIST")
      || events.contains("LayerListSettings.PREVIEW_DIRTY")
      || events.contains("TransformSettings.CROP_RECT_TRANSLATE")) {
      stage.requestRender();
    }
  }
}
