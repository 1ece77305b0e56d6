/*
 * Holds an immutable id carried by both Java serialization and Parcel; subclasses add their fields
 * after the id, writing and reading them in the same order.
 */
package ly.img.android.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A configuration item with an id, kept in the AssetList of its {@link #getModelClass()}.
 */
public abstract class Asset implements Serializable, Parcelable {
    private final String id;

    public Asset(String id) {
        this.id = id;
    }

    protected Asset(Parcel parcel) {
        id = parcel.readString();
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the runtime class unless a subclass overrides it.
     */
    public Class<? extends Asset> getModelClass() {
        return getClass();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
