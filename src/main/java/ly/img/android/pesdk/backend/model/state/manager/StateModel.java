package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;

import java.lang.ref.WeakReference;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import ly.img.android.EditorProduct;
import ly.img.android.Feature;
import ly.img.android.parcel.ParcelClassHeader;
import ly.img.android.pesdk.utils.CallSet;

/**
 * This is the generic Base class that every StateModel must have in common.
 * <p>
 * A model gets attached to a {@link SettingsContainer} and can get other states from it. <br>
 * If it is attached to an {@link EditorStateHandler}, the model can dispatch events through it.
 */
public abstract class StateModel<EventEnum extends Enum<?>> {

    /**
     * Holds the extra listeners that are notified after each dispatched event.
     */
    private final static class Listeners extends CallSet<StateChangeListener> {
        public void notifyEvent(String event) {
            for (StateChangeListener callback : this) {
                callback.onStateChanged(event);
            }
        }
    }

    /**
     * A weak reference, so a model does not keep its handler alive. getHandler may return null
     * once the handler is collected.
     */
    private WeakReference<SettingsContainer> handler = new WeakReference<>(null);
    protected boolean attached = false;
    private Listeners listeners = new Listeners();
    /**
     * UNKNOWN means the product is not fixed yet. It is set by attach or restored from a parcel.
     */
    private EditorProduct mode = EditorProduct.UNKNOWN;

    public StateModel() {
    }

    /**
     * A null parcel is tolerated. Otherwise the header is read before the mode, matching
     * writeToParcel.
     */
    protected StateModel(Parcel in) {
        if (in != null) {
            ParcelClassHeader.read(getClass(), in);
            this.mode = (EditorProduct) in.readSerializable();
        }
    }

    @Deprecated
    public StateModel(Class<? extends Enum> eventEnumClass) {
    }

    /**
     * call onChange event. You can call this function every time the model got changed.
     */
    protected void dispatchEvent(String eventName) {
        // Disabled models dispatch nothing, not even to local listeners.
        if (isDisabled()) {
            return;
        }
        final EditorStateHandler eventHandler = getEventHandler();
        // Events and listeners fire only when attached to an EditorStateHandler. Under a plain
        // StateHandler this is a no-op.
        if (eventHandler != null) {
            eventHandler.triggerEvent(eventName);
            listeners.notifyEvent(eventName);
        }
    }

    /**
     * Get current editor mode
     *
     * @return current editor mode
     */
    public final EditorProduct getMode() {
        // With mode still UNKNOWN and no handler, getHandler() returns null and this throws
        // NullPointerException.
        if (mode != EditorProduct.UNKNOWN) {
            return mode;
        } else {
            return getHandler().getMode();
        }
    }

    /**
     * Get the current Instance of the {@link EditorStateHandler} that attach this instance
     *
     * @return the handler if it is an {@link EditorStateHandler}, null otherwise
     */
    protected EditorStateHandler getEventHandler() {
        SettingsContainer container = getHandler();
        if (container instanceof EditorStateHandler) {
            return (EditorStateHandler) container;
        }
        return null;
    }

    protected SettingsContainer getHandler() {
        return handler.get();
    }

    /**
     * Get the State from that {@link StateHandler} that attach this instance
     *
     * @param stateClass is the Class of the StateModel
     * @param <StateClass> is also return type
     * @throws StateModel.NotAttachedException Will be thrown if the Model had not attached to a handler class
     */
    @SuppressWarnings("unchecked")
    public <StateClass extends StateModel<?>> StateClass getState(final Class<StateClass> stateClass) {
        // An EditorStateHandler resolves the state itself. Other containers get Settings through
        // getState, and a StateHandler creates the remaining kinds.
        SettingsContainer container = handler.get();
        if (container == null) {
            throw new NotAttachedException();
        } else if (container instanceof EditorStateHandler) {
            return ((EditorStateHandler) container).getStateModel(stateClass);
        } else {
            if (Settings.class.isAssignableFrom(stateClass)) {
                return (StateClass) container.getState((Class<? extends Settings<?>>) stateClass);
            } else if (container instanceof StateHandler) {
                return ((StateHandler) container).getOrCreateState(stateClass);
            } else {
                // only create new ones. So we can not save the state persistent
                try {
                    // No container can store this kind, so every call returns a fresh instance.
                    return stateClass.newInstance();
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Get the State from that {@link StateHandler} that attach this instance
     *
     * @param stateClass is the Class of the StateModel
     * @param <StateClass> is also return type
     * @throws StateModel.NotAttachedException Will be thrown if the Model had not attached to a handler class
     */
    public <StateClass extends StateModel<?>> StateClass getState(KClass<StateClass> stateClassKotlin) {
        return getState(JvmClassMappingKt.getJavaClass(stateClassKotlin));
    }

    protected final boolean isSupported(Feature feature) {
        return getMode().supports(feature);
    }

    /**
     * Check if the handler attached by this instance contains at least one {@link Settings} of given type.
     *
     * @param stateClass is the class your looking for.
     *
     * @return true if the state class exist false if not.
     *
     * @throws StateModel.NotAttachedException Will be thrown if the Model had not attached to a handler class
     */
    protected boolean hasState(Class<? extends Settings<?>> stateClass) {
        SettingsContainer container = handler.get();
        if (container == null) {
            throw new NotAttachedException();
        } else if (container instanceof EditorStateHandler) {
            return ((EditorStateHandler) container).hasState(stateClass);
        } else {
            // Only an EditorStateHandler can report states. Other containers always answer false.
            return false;
        }
    }

    /**
     * Check if the handler attached by this instance has the given event.
     *
     * @param eventName is the key string your looking for.
     *
     * @return true if the event exist false if not.
     *
     * @throws StateModel.NotAttachedException Will be thrown if the Model had not attached to a handler class
     */
    protected boolean hasEvent(String eventName) {
        SettingsContainer container = handler.get();
        if (container == null) {
            throw new NotAttachedException();
        } else if (container instanceof EditorStateHandler) {
            return ((EditorStateHandler) container).hasEvent(eventName);
        } else {
            // Only an EditorStateHandler knows events. Other containers always answer false.
            return false;
        }
    }

    /**
     * True if this {@link StateModel} is attached to an {@link EditorStateHandler}.
     */
    protected boolean isInEditorHandler() {
        return getHandler() instanceof EditorStateHandler;
    }

    /**
     * Return true is this settings is disabled.
     * In this case it dispatches no events.
     *
     * @return is settings disabled
     */
    public boolean isDisabled() {
        return false;
    }

    /**
     * Attach this model to a handler.
     * @param container the container to attach to
     */
    protected void attach(SettingsContainer container) {
        // A model keeps its product once set. Attaching it to a container of another product
        // throws.
        EditorProduct beforeMode = mode;
        mode = container.getMode();

        if (beforeMode != EditorProduct.UNKNOWN && mode != beforeMode) {
            throw new IllegalArgumentException(
                    "Mixed Settings, found " + beforeMode + " Settings in " + mode + " config"
            );
        }
        // Only attach sets this flag. attachToEditorHandler leaves it unchanged.
        attached = true;
        handler = new WeakReference<>(container);

        onAttached();
    }

    protected void attachToEditorHandler(EditorStateHandler editorEventHandler) {
        EditorProduct beforeMode = mode;
        mode = editorEventHandler.getMode();

        if (beforeMode != EditorProduct.UNKNOWN && mode != beforeMode) {
            throw new IllegalArgumentException(
                    "Mixed Settings, found " + beforeMode + " Settings in " + mode + " config"
            );
        }

        // onAttached runs before the model is registered with the editor handler.
        handler = new WeakReference<SettingsContainer>(editorEventHandler);
        onAttached();
        editorEventHandler.registerModel(this);
    }

    /**
     * This is a callback function.
     *
     * You can implement this function and do some initialisation here.
     */
    protected void onAttached() {
    }

    /**
     * Detach this instance from its handler.
     */
    protected void detach() {
        SettingsContainer container = handler.get();
        if (container instanceof EditorStateHandler) {
            ((EditorStateHandler) container).unregisterModel(this);
        }

        // The mode is kept after detaching, so a later attach to another product throws.
        handler = new WeakReference<SettingsContainer>(null);
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Header first, then mode, the same order the Parcel constructor reads.
        ParcelClassHeader.write(getClass(), dest);
        dest.writeSerializable(this.mode);
    }

    public static class NotAttachedException extends RuntimeException {
        NotAttachedException() {
            super("This stateClass model must be attach to a StateHandler before you can call this action");
        }
    }

    /**
     * Adds a listener that is told the name of each event this model dispatches.
     */
    public void addListener(StateChangeListener listener) {
        listeners.addCallback(listener);
    }

    public void removeListener(StateChangeListener listener) {
        listeners.remove(listener);
    }
}
