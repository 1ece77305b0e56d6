package ly.img.android.pesdk.backend.model.state.manager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the {@link StateManager} class for each subscriber, keeps one manager per class and passes
 * each triggered event on to them. Its subclass IMGLYEvents knows the mapping and the default theme.
 */
public abstract class ImglyEventDispatcher {

    private final EditorStateHandler stateHandler;
    private final Map<Class<?>, StateManager> managers = new ConcurrentHashMap<>();
    private final Set<String> triggeredEvents = ConcurrentHashMap.newKeySet();

    /**
     * @param stateHandler the runtime handler, or null where the instance only registers a settings list
     */
    public ImglyEventDispatcher(EditorStateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    public void register(SettingsContainer container) {
        applyDefaultTheme(container);
    }

    public abstract void applyDefaultTheme(SettingsContainer container);

    /**
     * @return the {@link StateManager} class for the target, or null if it receives no events
     */
    protected abstract Class<?> resolveEventClass(Object target);

    synchronized void add(Object target) {
        Class<?> managerClass = resolveEventClass(target);
        if (managerClass == null) {
            return;
        }
        StateManager manager = managers.get(managerClass);
        if (manager == null) {
            try {
                manager = (StateManager) managerClass.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            manager.bind(stateHandler, triggeredEvents);
            managers.put(managerClass, manager);
        }
        manager.add(target);
    }

    synchronized void remove(Object target) {
        Class<?> managerClass = resolveEventClass(target);
        StateManager manager = managerClass != null ? managers.get(managerClass) : null;
        if (manager != null) {
            manager.remove(target);
        }
    }

    boolean hasEvent(String event) {
        return triggeredEvents.contains(event);
    }

    void dispatch(String event) {
        triggeredEvents.add(event);
        for (StateManager manager : managers.values()) {
            manager.trigger(event);
        }
    }
}
