package ly.img.android.pesdk.backend.model.state.manager;

import ly.img.android.EditorProduct;

/**
 * A {@link StateModel} that lives only while the editor runs; it is not saved in the settings list.
 */
public class ImglyState extends StateModel<Enum<?>> {

    public ImglyState() {
        super();
    }

    public <StateClass extends StateModel<?>> StateClass getStateModel(Class<StateClass> stateClass) {
        return getState(stateClass);
    }

    /**
     * True if the named {@link Settings} class exists and has values; false if it is not in the build.
     */
    @SuppressWarnings("unchecked")
    protected boolean hasStateByClassName(String className) {
        try {
            return hasState((Class<? extends Settings<?>>) Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    protected void dispatchAction(String action) {
        dispatchEvent(action);
    }

    public EditorStateHandler getStateHandler() {
        return getEventHandler();
    }

    public SettingsContainer getSettingsList() {
        return getHandler();
    }

    public EditorProduct getProduct() {
        return getMode();
    }
}
