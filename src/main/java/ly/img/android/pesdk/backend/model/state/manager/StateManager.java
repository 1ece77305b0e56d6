/*
 * Maps event names to handler methods once, by reflection, when a subclass is constructed, then
 * calls those methods on its targets whenever the dispatcher triggers a matching event. The
 * dispatcher creates each manager, calls bind with the runtime handler and the events it has
 * already seen, and only then adds targets, so getState must not run before bind. The events set,
 * the weak target set and both method maps are shared between trigger and the main-thread tasks it
 * posts.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.pesdk.utils.ThreadUtils;
import ly.img.android.pesdk.utils.WeakCallSet;

/**
 * Calls the event methods of its targets. A subclass implements the {@code Synchrony} and
 * {@code MainThread} interfaces of the {@code $EventCall_*} classes and lists their event names;
 * Synchrony calls run on the dispatching thread, MainThread calls on the main thread.
 */
public abstract class StateManager {

    /**
     * The names of all events triggered so far, so that a new target can catch up in {@link #add}.
     */
    protected final Set<String> events = ConcurrentHashMap.newKeySet();
    private final WeakCallSet<Object> targets = new WeakCallSet<>();
    private final Map<String, Method> synchronyCalls = new HashMap<>();
    private final Map<String, Method> mainThreadCalls = new HashMap<>();
    private EditorStateHandler stateHandler;

    protected StateManager() {
        // getInterfaces returns only the interfaces a class declares itself, so superclasses are
        // walked to find handler interfaces declared by a parent manager.
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> call : type.getInterfaces()) {
                // Only nested interfaces have a declaring class; a top-level interface gives null
                // and is skipped.
                Class<?> eventCall = call.getDeclaringClass();
                if (eventCall != null && eventCall.getSimpleName().startsWith("$EventCall_")) {
                    try {
                        // EVENT is static and read with a null receiver; a missing field ends in
                        // the RuntimeException below.
                        String event = (String) eventCall.getField("EVENT").get(null);
                        ("Synchrony".equals(call.getSimpleName()) ? synchronyCalls : mainThreadCalls).put(event, call.getMethods()[0]);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * trigger calls a stored method only if its event is also in this array, so an implemented
     * interface whose event is not listed is never called.
     */
    public abstract String[] getSynchronyEvents();

    public abstract String[] getMainThreadEvents();

    /**
     * Copying the events triggered before this manager existed keeps the events set a full
     * history.
     */
    void bind(EditorStateHandler stateHandler, Set<String> triggeredEvents) {
        this.stateHandler = stateHandler;
        events.addAll(triggeredEvents);
    }

    /**
     * Stores the target weakly.
     */
    public synchronized void add(Object target) {
        targets.addCallback(target);
    }

    public synchronized void remove(Object target) {
        targets.remove(target);
    }

    public <StateClass extends StateModel<?>> StateClass getState(Class<StateClass> stateClass) {
        return stateHandler.getStateModel(stateClass);
    }

    void trigger(final String event) {
        events.add(event);
        // An event found in both lists runs its Synchrony method first and then posts the
        // MainThread one.
        if (Arrays.asList(getSynchronyEvents()).contains(event)) {
            call(synchronyCalls.get(event));
        }
        if (Arrays.asList(getMainThreadEvents()).contains(event)) {
            // The method is looked up now, but the targets are read only when the task runs on the
            // main thread.
            final Method method = mainThreadCalls.get(event);
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                @Override
                public void run() {
                    call(method);
                }
            });
        }
    }

    private void call(Method method) {
        // Null when an event is listed but no interface for it was found; nothing is called.
        if (method == null) {
            return;
        }
        for (Object target : targets) {
            try {
                // The manager implements the interface method, so it is the receiver and the
                // target is the argument.
                method.invoke(this, target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // The handler's own exception is unwrapped from the reflection wrapper before it
                // is rethrown.
                throw new RuntimeException(e.getCause());
            }
        }
    }
}
