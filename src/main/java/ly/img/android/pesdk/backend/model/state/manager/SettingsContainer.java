package ly.img.android.pesdk.backend.model.state.manager;

import ly.img.android.EditorProduct;

/**
 * Holds {@link Settings} for one product: the settings list ({@link StateHandler}) and the
 * runtime handler ({@link EditorStateHandler}).
 */
public interface SettingsContainer {
    EditorProduct getMode();

    <StateClass extends StateModel<?>> StateClass getState(Class<StateClass> stateClass);
}
