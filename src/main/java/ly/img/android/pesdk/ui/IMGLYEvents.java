package ly.img.android.pesdk.ui;

import androidx.annotation.Keep;

import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;
import ly.img.android.pesdk.backend.model.state.manager.SettingsContainer;
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler;
import ly.img.android.pesdk.ui.mapping.EventClassMapping;

/**
 * Maps incoming events to their registered event class.
 */
public class IMGLYEvents extends ImglyEventDispatcher {
    @Keep
    public IMGLYEvents(EditorStateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    public void applyDefaultTheme(SettingsContainer event) {
        new ThemeInitializer(event);
    }

    @Override
    protected Class<?> resolveEventClass(Object currentEvent) {
        Class<?> eventClass = currentEvent.getClass();

        // Walk up the class hierarchy until a registered event class is found.
        Class<?> classEventKey = EventClassMapping.C_EVENTS.get(eventClass);
        // Each ancestor is looked up before the stop check, so Object's own mapping is still
        // consulted. If no class in the hierarchy is registered, the result is null.
        while (classEventKey == null) {
            eventClass = eventClass.getSuperclass();
            classEventKey = EventClassMapping.C_EVENTS.get(eventClass);

            if (eventClass == null || eventClass == Object.class) {
                break;
            }
        }

        return classEventKey;
    }
}
