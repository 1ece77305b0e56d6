/*
 * Dispatcher that applies the default UI theme to a settings container and maps an event target to
 * its registered manager class, searching the target's superclasses when its own class has no
 * entry.
 */
package ly.img.android.pesdk.ui;

import androidx.annotation.Keep;

import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;
import ly.img.android.pesdk.backend.model.state.manager.SettingsContainer;
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler;
import ly.img.android.pesdk.ui.mapping.EventClassMapping;

public class IMGLYEvents extends ImglyEventDispatcher {
    @Keep
    public IMGLYEvents(EditorStateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    public void applyDefaultTheme(SettingsContainer container) {
        new ThemeInitializer(container);
    }

    @Override
    protected Class<?> resolveEventClass(Object target) {
        Class<?> eventClass = target.getClass();

        // Walk up the class hierarchy until a registered event class is found.
        Class<?> managerClass = EventClassMapping.C_EVENTS.get(eventClass);
        // The lookup runs on the superclass before the Object check, so an entry registered for
        // Object itself is still found. With no entry anywhere, the result is null.
        while (managerClass == null) {
            eventClass = eventClass.getSuperclass();
            managerClass = EventClassMapping.C_EVENTS.get(eventClass);

            if (eventClass == null || eventClass == Object.class) {
                break;
            }
        }

        return managerClass;
    }
}
