package ly.img.android.pesdk.backend.model.state.manager;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import ly.img.android.EditorProduct;
import ly.img.android.pesdk.backend.model.state.EditorSaveState;
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings;
import ly.img.android.sdk.PhotoEditorSettingsList;

/**
 * The runtime handler of an open editor. It takes over the {@link Settings} of a settings list,
 * creates the other states on first use and sends their events to the attached subscribers.
 */
public class EditorStateHandler implements SettingsContainer {

    /**
     * Thrown where a context holds no EditorStateHandler.
     */
    public static class StateHandlerException extends Exception {
        public StateHandlerException(String message) {
            super(message);
        }
    }

    /**
     * Per product, the class to instance for a model class that several products implement.
     */
    private static final Map<EditorProduct, Map<Class<?>, Class<?>>> implementations = new HashMap<>();

    static {
        Map<Class<?>, Class<?>> photo = new HashMap<>();
        photo.put(SaveSettings.class, PhotoEditorSaveSettings.class);
        implementations.put(EditorProduct.PESDK, photo);
        Map<Class<?>, Class<?>> video = new HashMap<>();
        video.put(SaveSettings.class, VideoEditorSaveSettings.class);
        implementations.put(EditorProduct.VESDK, video);
    }

    private final EditorProduct product;
    private final StateHandler settingsList;
    private final Map<Class<?>, StateModel<?>> states = new ConcurrentHashMap<>();
    private final ImglyEventDispatcher dispatcher;

    /**
     * A handler with a new photo editor settings list, e.g. for views in edit mode.
     */
    public EditorStateHandler(Context context) {
        this(context, new PhotoEditorSettingsList());
    }

    public EditorStateHandler(Context context, StateHandler settingsList) {
        this(context, settingsList.getMode(), settingsList);
    }

    public EditorStateHandler(Context context, EditorProduct product, StateHandler settingsList) {
        this.product = product;
        this.settingsList = settingsList;
        try {
            dispatcher = StateHandler.eventsClass.getConstructor(EditorStateHandler.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        for (StateModel<?> model : new ArrayList<>(settingsList.settings.values())) {
            states.put(getModelClass(model.getClass()), model);
            model.attachToEditorHandler(this);
        }
    }

    /**
     * Finds the handler of the editor that the context belongs to.
     */
    public static EditorStateHandler obtain(Context context) throws StateHandlerException {
        Context current = context;
        while (!(current instanceof ly.img.android.pesdk.ui.activity.ImgLyContext) && current instanceof ContextWrapper) {
            current = ((ContextWrapper) current).getBaseContext();
        }
        if (current instanceof ly.img.android.pesdk.ui.activity.ImgLyContext) {
            return ((ly.img.android.pesdk.ui.activity.ImgLyContext) current).getStateHandler();
        }
        throw new StateHandlerException("No EditorStateHandler in the context " + context);
    }

    public static EditorStateHandler findInViewContext(Context context) throws StateHandlerException {
        return obtain(context);
    }

    public static EditorStateHandler fromContext(Context context) throws StateHandlerException {
        return obtain(context);
    }

    /**
     * @return the class to instance for the state class under the given product
     */
    @SuppressWarnings("unchecked")
    public static <StateClass> Class<? extends StateClass> getImplementationClass(EditorProduct product, Class<StateClass> stateClass) {
        Map<Class<?>, Class<?>> productImplementations = implementations.get(product);
        Class<?> implementation = productImplementations != null ? productImplementations.get(stateClass) : null;
        return (Class<? extends StateClass>) (implementation != null ? implementation : stateClass);
    }

    /**
     * @return the class a state is stored under: the model class of an implementation, else the class itself
     */
    @SuppressWarnings("unchecked")
    public static <StateClass> Class<? extends StateClass> getModelClass(Class<StateClass> stateClass) {
        for (Map<Class<?>, Class<?>> productImplementations : implementations.values()) {
            for (Map.Entry<Class<?>, Class<?>> entry : productImplementations.entrySet()) {
                if (entry.getValue() == stateClass) {
                    return (Class<? extends StateClass>) entry.getKey();
                }
            }
        }
        return stateClass;
    }

    @Override
    public EditorProduct getMode() {
        return product;
    }

    public EditorProduct getProduct() {
        return product;
    }

    @Override
    public <StateClass extends StateModel<?>> StateClass getState(Class<StateClass> stateClass) {
        return getStateModel(stateClass);
    }

    /**
     * Returns the state of the class; a missing one is created, a missing {@link Settings} in the settings list.
     */
    @SuppressWarnings("unchecked")
    public synchronized <StateClass extends StateModel<?>> StateClass getStateModel(Class<StateClass> stateClass) {
        Class<?> modelClass = getModelClass(stateClass);
        StateClass state = (StateClass) states.get(modelClass);
        if (state == null) {
            if (Settings.class.isAssignableFrom(stateClass)) {
                state = settingsList.getOrCreateState(stateClass);
            } else {
                try {
                    state = getImplementationClass(product, stateClass).getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Error while instance state class " + stateClass, e);
                }
            }
            states.put(modelClass, state);
            state.attachToEditorHandler(this);
        }
        return state;
    }

    public <StateClass extends StateModel<?>> StateClass getStateModel(KClass<StateClass> stateClass) {
        return getStateModel(JvmClassMappingKt.getJavaClass(stateClass));
    }

    public <StateClass extends StateModel<?>> StateClass get(Class<StateClass> stateClass) {
        return getStateModel(stateClass);
    }

    public <StateClass extends StateModel<?>> StateClass get(KClass<StateClass> stateClass) {
        return getStateModel(stateClass);
    }

    public <StateClass extends StateModel<?>> StateClass getSettings(Class<StateClass> stateClass) {
        return getStateModel(stateClass);
    }

    /**
     * The states the editor holds so far.
     */
    public Collection<StateModel<?>> getStates() {
        return states.values();
    }

    /**
     * True if the {@link Settings} exist and have values.
     */
    public boolean hasState(Class<? extends Settings<?>> stateClass) {
        StateModel<?> state = states.get(getModelClass(stateClass));
        return state instanceof Settings && ((Settings<?>) state).hasValues();
    }

    /**
     * True if the event was triggered since the editor started.
     */
    public boolean hasEvent(String event) {
        return dispatcher.hasEvent(event);
    }

    public void triggerEvent(String event) {
        dispatcher.dispatch(event);
    }

    protected void registerModel(StateModel<?> model) {
        states.put(getModelClass(model.getClass()), model);
    }

    protected void unregisterModel(StateModel<?> model) {
        states.remove(getModelClass(model.getClass()), model);
    }

    /**
     * Subscribes the object to the events of its {@link StateManager}.
     */
    public void attach(Object subscriber) {
        dispatcher.add(subscriber);
    }

    public void register(Object subscriber) {
        attach(subscriber);
    }

    public void detach(Object subscriber) {
        dispatcher.remove(subscriber);
    }

    public void unregister(Object subscriber) {
        detach(subscriber);
    }

    /**
     * A settings list with the current {@link Settings}, e.g. for the editor's result.
     */
    public StateHandler createSettingsListDump() {
        HashMap<Class<? extends StateModel<?>>, StateModel<?>> dump = new HashMap<>();
        for (StateModel<?> state : states.values()) {
            if (state instanceof Settings) {
                dump.put((Class<? extends StateModel<?>>) getModelClass(state.getClass()), state);
            }
        }
        return new StateHandler(product, dump);
    }

    /**
     * True if the user changed the image, see {@link EditorSaveState#hasModifications(boolean)}.
     */
    public boolean hasModifications() {
        return getStateModel(EditorSaveState.class).hasModifications(false);
    }
}
