/*
 * Keeps GL filter operations in step with filter settings: a change of the filter or its intensity
 * flags the given GlFilterOperation dirty, and an operation added while either event is recorded
 * in the inherited events starts dirty too. Both events are handled synchronously and none on the
 * main thread.
 */
package ly.img.android.pesdk.backend.operator.preview;

import ly.img.android.events.$EventCall_FilterSettings_FILTER;
import ly.img.android.events.$EventCall_FilterSettings_INTENSITY;
import ly.img.android.pesdk.backend.model.state.manager.StateManager;

/**
 * Marks filter operations as dirty when the filter settings change.
 */
@Deprecated
public class FilterOperator extends StateManager implements $EventCall_FilterSettings_INTENSITY.Synchrony<GlFilterOperation>, $EventCall_FilterSettings_FILTER.Synchrony<GlFilterOperation> {
    private static final String[] eventNames = new String[]{"FilterSettings.INTENSITY", "FilterSettings.FILTER"};
    private static final String[] noEventNames = new String[]{};

    @Override
    public synchronized void add(Object element) {
        // Any element that is not a GlFilterOperation throws ClassCastException here, before it is
        // stored.
        GlFilterOperation newGlFilterOperation = (GlFilterOperation) element;
        super.add(newGlFilterOperation);

        // Mark the new operation as dirty if a filter event is contained.
        if (events.contains("FilterSettings.FILTER") || events.contains("FilterSettings.INTENSITY")) {
            newGlFilterOperation.flagAsDirty();
        }
    }

    @Override
    public String[] getSynchronyEvents() {
        // Lists the two events whose handlers follow; the array is shared and static, so callers
        // must not change it.
        return eventNames;
    }


    @Override
    public String[] getMainThreadEvents() {
        // An empty array means no event is routed to the main thread.
        return noEventNames;
    }

    @Override
    public void onIntensityChanged(GlFilterOperation emitter) {
        emitter.flagAsDirty();
    }

    @Override
    public void onFilterChanged(GlFilterOperation emitter) {
        emitter.flagAsDirty();
    }
}
