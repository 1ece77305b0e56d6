package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.EditorProduct;
import ly.img.android.Feature;

/**
 * A {@link StateModel} that is saved in the settings list and goes through a parcel with it.
 */
public abstract class Settings<EventEnum extends Enum<?>> extends StateModel<EventEnum> implements Parcelable {

    public Settings() {
        super();
    }

    /**
     * @param in the parcel to restore from, or null for default values
     */
    protected Settings(Parcel in) {
        super(in);
    }

    /**
     * True if the user changed something that must be saved.
     */
    public abstract boolean hasValues();

    /**
     * Called after attaching; a value setting reports changes only once its lock state is known.
     */
    protected void updateLockStates() {
    }

    protected void initAfterAttach() {
        updateLockStates();
    }

    public boolean isFeatureEnabled() {
        return true;
    }

    protected boolean hasFeature(Feature feature) {
        return isSupported(feature);
    }

    protected boolean supports(Feature feature) {
        return isSupported(feature);
    }

    public EditorProduct getProduct() {
        return getMode();
    }

    public <StateClass extends StateModel<?>> StateClass getStateModel(Class<StateClass> stateClass) {
        return getState(stateClass);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
