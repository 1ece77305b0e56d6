/*
 * Deprecated state manager that turns editor events into calls on an EditorActivity. It declares
 * ten events: nine are delivered on the main thread through getMainThreadEvents, and SAVE_CLICKED
 * is delivered through the Synchrony interface. Each onX callback forwards to one activity method,
 * except onSelectedLayer, which updates the menu state from the layer list. When a target is
 * added, add checks the inherited events collection and, for each listed name it contains, runs
 * the same activity call that name's callback would make.
 */
package ly.img.android.pesdk.ui.activity;

import ly.img.android.events.$EventCall_EditorSaveState_EXPORT_START_IN_BACKGROUND;
import ly.img.android.events.$EventCall_EditorShowState_IMAGE_RECT;
import ly.img.android.events.$EventCall_LayerListSettings_SELECTED_LAYER;
import ly.img.android.events.$EventCall_LoadState_SOURCE_IS_BROKEN;
import ly.img.android.events.$EventCall_LoadState_SOURCE_IS_UNSUPPORTED;
import ly.img.android.events.$EventCall_UiStateMenu_ACCEPT_CLICKED;
import ly.img.android.events.$EventCall_UiStateMenu_CANCEL_CLICKED;
import ly.img.android.events.$EventCall_UiStateMenu_CLOSE_CLICKED;
import ly.img.android.events.$EventCall_UiStateMenu_ENTER_GROUND;
import ly.img.android.events.$EventCall_UiStateMenu_SAVE_CLICKED;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateManager;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

@Deprecated
public class EditorEventHandler extends
        StateManager implements
        $EventCall_UiStateMenu_ACCEPT_CLICKED.MainThread<EditorActivity>,
        $EventCall_LoadState_SOURCE_IS_UNSUPPORTED.MainThread<EditorActivity>,
        $EventCall_LoadState_SOURCE_IS_BROKEN.MainThread<EditorActivity>,
        $EventCall_UiStateMenu_ENTER_GROUND.MainThread<EditorActivity>,
        $EventCall_EditorSaveState_EXPORT_START_IN_BACKGROUND.MainThread<EditorActivity>,
        $EventCall_UiStateMenu_CLOSE_CLICKED.MainThread<EditorActivity>,
        $EventCall_EditorShowState_IMAGE_RECT.MainThread<EditorActivity>,
        $EventCall_LayerListSettings_SELECTED_LAYER.MainThread<EditorActivity>,
        $EventCall_UiStateMenu_SAVE_CLICKED.Synchrony<EditorActivity>,
        $EventCall_UiStateMenu_CANCEL_CLICKED.MainThread<EditorActivity> {
    /**
     * SAVE_CLICKED is kept apart from listenedEvents and returned only by getSynchronyEvents. It is
     * also the one event registered as Synchrony rather than MainThread.
     */
    private static final String[] saveClickedEvent = {"UiStateMenu.SAVE_CLICKED"};
    /**
     * Each name corresponds to one MainThread interface and one onX callback in this class.
     */
    private static final String[] listenedEvents = {
            "UiStateMenu.ACCEPT_CLICKED",

            "LoadState.SOURCE_IS_UNSUPPORTED", "LoadState.SOURCE_IS_BROKEN",

            "UiStateMenu.ENTER_GROUND",

            "EditorSaveState.EXPORT_START_IN_BACKGROUND",

            "UiStateMenu.CLOSE_CLICKED",

            "EditorShowState.IMAGE_RECT",

            "LayerListSettings.SELECTED_LAYER",

            "UiStateMenu.CANCEL_CLICKED",
    };

    /**
     * The cast means any target other than an EditorActivity throws ClassCastException before
     * super.add runs. SELECTED_LAYER has no branch here, so a recorded layer selection triggers
     * nothing on add.
     */
    @Override
    public synchronized void add(Object target) {
        final EditorActivity activity = (EditorActivity) target;
        // super.add runs before the checks below, so the activity is registered before any of its
        // tasks is posted.
        super.add(target);
        // A broken source and an unsupported source share one showExitDialog task, even when
        // both names are present.
        if (events.contains("LoadState.SOURCE_IS_BROKEN") || events.contains("LoadState.SOURCE_IS_UNSUPPORTED")) {
            // Posted as a task so the activity call happens on the main thread even when add runs
            // elsewhere, the same thread onSourceIsBroken and onSourceIsUnsupported are delivered
            // on.
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                @Override
                public void run() {
                    activity.showExitDialog();
                }
            });
        }
        if (events.contains("EditorShowState.IMAGE_RECT")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                @Override
                public void run() {
                    activity.showImageRect();
                }
            });
        }
        if (events.contains("UiStateMenu.ENTER_GROUND")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                @Override
                public void run() {
                    // getState is called inside run, so the LayerListSettings passed is the one
                    // current when the task executes, not when add was called.
                    activity.resetLayerListSettings(EditorEventHandler.this.getState(LayerListSettings.class));
                }
            });
        }
        if (events.contains("UiStateMenu.ACCEPT_CLICKED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                @Override
                public void run() {
                    activity.accept();
                }
            });
        }
        if (events.contains("UiStateMenu.CANCEL_CLICKED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                @Override
                public void run() {
                    activity.cancel();
                }
            });
        }
        if (events.contains("UiStateMenu.CLOSE_CLICKED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                @Override
                public void run() {
                    activity.confirmExit();
                }
            });
        }

        if (events.contains("EditorSaveState.EXPORT_START_IN_BACKGROUND")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                @Override
                public void run() {
                    activity.closeEditor();
                }
            });
        }

        // Unlike the other branches, queueExportTask runs directly on the thread calling add, with
        // no main-thread posting, just as onSaveClicked calls it under the Synchrony interface.
        if (events.contains("UiStateMenu.SAVE_CLICKED")) {
            activity.queueExportTask();
        }

    }

    @Override
    public String[] getSynchronyEvents() {
        return saveClickedEvent;
    }

    /**
     * Returns the shared static array itself, so a caller that writes into it changes the list for
     * every instance.
     */
    @Override
    public String[] getMainThreadEvents() {
        return listenedEvents;
    }

    @Override
    public void onExportStartInBackground(EditorActivity target) {
        target.closeEditor();
    }

    @Override
    public void onImageRect(EditorActivity target) {
        target.showImageRect();
    }

    /**
     * A broken source and an unsupported source both end in showExitDialog, so the user gets the
     * same exit prompt for either.
     */
    @Override
    public void onSourceIsBroken(EditorActivity target) {
        target.showExitDialog();
    }

    @Override
    public void onSourceIsUnsupported(EditorActivity target) {
        target.showExitDialog();
    }

    @Override
    public void onEnterGround(EditorActivity target) {
        // LayerListSettings is fetched from this manager's state at call time and handed to the
        // activity to reset.
        target.resetLayerListSettings(getState(LayerListSettings.class));
    }

    @Override
    public void onAcceptClicked(EditorActivity target) {
        target.accept();
    }

    @Override
    public void onCloseClicked(EditorActivity target) {
        target.confirmExit();
    }

    @Override
    public void onCancelClicked(EditorActivity target) {
        target.cancel();
    }

    /**
     * The only callback in this class delivered through the Synchrony interface instead of
     * MainThread.
     */
    @Override
    public void onSaveClicked(EditorActivity target) {
        target.queueExportTask();
    }

    /**
     * A newly selected layer opens its tool; no selection closes the tools.
     */
    @Override
    public void onSelectedLayer(EditorActivity target) {
        // The target is ignored; the change goes to the UiStateMenu state, which is given the
        // current LayerListSettings.
        getState(UiStateMenu.class).onLayerSettingsChanged(getState(LayerListSettings.class));
    }
}
