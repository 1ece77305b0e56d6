/*
 * A static table, filled once by the static initializer when the class loads, pairs each of four
 * subscriber classes with the class that delivers its events, so a subscriber's event source is
 * found by looking up its Class.
 */
package ly.img.android.pesdk.ui.mapping;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.operator.preview.FilterOperator;
import ly.img.android.pesdk.backend.operator.preview.GlFilterOperation;
import ly.img.android.pesdk.backend.operator.roxoperator.LoadOperator;
import ly.img.android.pesdk.backend.operator.roxoperator.RoxLoadOperation;
import ly.img.android.pesdk.backend.views.GlStageView;
import ly.img.android.pesdk.backend.views.ShowStateSubscriber;
import ly.img.android.pesdk.ui.activity.EditorActivity;
import ly.img.android.pesdk.ui.activity.EditorEventHandler;

/**
 * Maps each subscriber class to the StateManager class that passes it its events.
 */
public class EventClassMapping {
    /**
     * Keys match by exact class, so a subclass of a listed class finds no entry and the lookup
     * returns null.
     */
    public static final Map<Class<?>, Class<?>> C_EVENTS = new HashMap<>();

    static {
        C_EVENTS.put(GlFilterOperation.class, FilterOperator.class);
        C_EVENTS.put(GlStageView.class, ShowStateSubscriber.class);
        C_EVENTS.put(RoxLoadOperation.class, LoadOperator.class);
        C_EVENTS.put(EditorActivity.class, EditorEventHandler.class);
    }
}
