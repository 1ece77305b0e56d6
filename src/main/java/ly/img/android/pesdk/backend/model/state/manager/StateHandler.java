package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import ly.img.android.AppContextProvider;
import ly.img.android.EditorProduct;
import ly.img.android.Feature;
import ly.img.android.R;
import ly.img.android.pesdk.backend.model.state.AssetConfig;

/**
 * Holds the states of the editor. <br>
 * States are a data representation of a setting or a model. <br>
 * {@link Settings} are {@link StateModel}s that get saved and restored. <br>
 * <p>
 * If a State is added by calling `getState(Class<StateClass>)` the first time, the state must have a default constructor<br>
 * and the state is initialized by calling the zero param constructor (called once). <br>
 */
public class StateHandler implements Parcelable, SettingsContainer {

    /**
     * Restores through the Parcel constructor, which reads the settings back from the temp file
     * named in the parcel.
     */
    public static final Parcelable.Creator<StateHandler> CREATOR = new Parcelable.Creator<StateHandler>() {
        @Override
        public StateHandler createFromParcel(Parcel source) {
            return new StateHandler(source);
        }

        @Override
        public StateHandler[] newArray(int size) {
            return new StateHandler[size];
        }
    };

    /**
     * Resolved once when the class loads. If no candidate class exists, findEventsClass throws, so
     * class initialisation fails.
     */
    public static final Class<? extends ImglyEventDispatcher> eventsClass = findEventsClass();
    private final EditorProduct mode;
    @SuppressWarnings("unchecked")
    protected Map<Class<? extends StateModel<?>>, StateModel<?>> settings;

    @Deprecated
    @kotlin.Deprecated(message = "Please use `new PhotoEditorSettingsList()` instead.")
    public StateHandler() {
        this(EditorProduct.PESDK);
    }

    /**
     * Must read in the same order writeToParcel writes: the mode first, then the File holding the
     * marshalled settings. Unlike the product constructor, no event registry is instanced here and
     * the map is a plain HashMap.
     */
    protected StateHandler(Parcel in) {
        this.mode = (EditorProduct) in.readSerializable();

        Parcel parcelSettings = Parcel.obtain();
        FileInputStream inputStream = null;

        try {
            File f = (File) in.readSerializable();
            // writeToParcel puts a null File when it could not write the settings.
            if (f == null) throw new FileNotFoundException("No settings file was written");
            inputStream = new FileInputStream(f);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();


            // The whole file is copied into memory in 16 KiB chunks before unmarshalling.
            byte[] buffer = new byte[0x4000];
            int len;
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                byteStream.write(buffer, 0, len);
            }

            byteStream.flush();
            byte[] incomingData = byteStream.toByteArray();

            parcelSettings.unmarshall(incomingData, 0, incomingData.length);
            parcelSettings.setDataPosition(0);

            // The count written by writeToParcel comes first, then key and value pairs.
            int settingsSize = parcelSettings.readInt();
            Map<Class<? extends StateModel<?>>, StateModel<?>> map = new HashMap<>(settingsSize);
            for (int i = 0; i < settingsSize; i++) {
                @SuppressWarnings("unchecked") Class<? extends StateModel<?>> key = (Class<? extends StateModel<?>>) parcelSettings.readSerializable();
                // When a key reads back null, no value is read for that entry.
                if (key != null) {
                    Settings<?> value = parcelSettings.readParcelable(key.getClassLoader());
                    map.put(key, value);
                }
            }

            //noinspection unchecked
            this.settings = new HashMap(map);
            // Every model is attached before any initAfterAttach runs, so initialisation can look
            // up sibling states restored from the same file.
            for (StateModel<?> settingsModel : map.values()) {
                settingsModel.attach(this);
            }
            for (StateModel<?> settingsModel : map.values()) {
                if (settingsModel instanceof Settings) {
                    ((Settings<?>) settingsModel).initAfterAttach();
                }
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();

            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }

            // On an I/O failure the handler starts empty, and states are created lazily by
            // getOrCreateState.
            this.settings = new HashMap<>();
        }

        parcelSettings.recycle();
    }

    /**
     * Create a new StateHandler instance for the given product. <br>
     * The found events class gets instanced and registered with this handler.
     */
    protected StateHandler(EditorProduct mode) {
        this.mode = mode;
        // ConcurrentHashMap rejects null keys and values.
        this.settings = new ConcurrentHashMap<>();

        try {
            // The events class needs a public constructor taking an EditorStateHandler, and it
            // receives null. Reflection failures are only printed, which leaves this handler
            // without a registered event registry.
            ImglyEventDispatcher pesdkEventsInstance = eventsClass.getConstructor(EditorStateHandler.class).newInstance(new Object[]{null});
            pesdkEventsInstance.register(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * The given map is used as is, not copied.
     */
    protected StateHandler(EditorProduct mode, HashMap<Class<? extends StateModel<?>>, StateModel<?>> settings) {
        this.mode = mode;
        this.settings = settings;
    }

    /**
     * Find and check for PE.SDK events.
     */
    private static Class<? extends ImglyEventDispatcher> findEventsClass() {
        // Candidates are tried in this order, and the first loadable class wins: the SDK module
        // package from resources, then the app package.
        String[] possibleModules = new String[]{
                AppContextProvider.getAppResources().getString(R.string.imgly_pesdk_module_package),
                AppContextProvider.getAppContext().getPackageName()
        };

        for (String moduleName : possibleModules) {
            try {
                String className = moduleName + ".IMGLYEvents";
                return (Class<? extends ImglyEventDispatcher>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }


        throw new RuntimeException("Could not find class \"" + possibleModules[0] + ".IMGLYEvents\" \n" +
                "Please add \"proguardFiles getDefaultProguardFile('proguard-android.txt'), " +
                "'proguard-rules.pro'\" to your build config and try again.\n" +
                "If this is not working add \"-keep " + possibleModules[0] + ".IMGLYEvents\" to your proguard rules");
    }

    @Override
    public EditorProduct getMode() {
        return mode;
    }

    @Override
    public <StateClass extends StateModel<?>> StateClass getState(Class<StateClass> stateClass) {
        return getOrCreateState(stateClass);
    }

    /**
     * Kotlin overload; it delegates to the Class version.
     */
    public synchronized <StateClass extends StateModel<?>> StateClass getState(KClass<StateClass> stateClassKotlin) {
        return getState(JvmClassMappingKt.getJavaClass(stateClassKotlin));
    }

    /**
     * Return the {@link AssetConfig} from this StateHandler.
     */
    public AssetConfig getAssetConfig() {
        return getState(AssetConfig.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This function return a state of `Stateclass`. <br>
     * It creates a new StateModel if the state where not found in the StateHandler. <br>
     * The StateClass must have a default constructor.
     *
     * @param stateClass is the Class of a state you want to get
     * @param <StateClass> is also return type
     * @return instance model of `Stateclass`
     * @throws RuntimeException thrown if the Class `Stateclass` cant get instanced.
     */
    @SuppressWarnings("unchecked")
    public synchronized <StateClass extends StateModel<?>> StateClass getOrCreateState(Class<StateClass> stateClass) {
        // The map is keyed by the model class, while a missing instance is built from the
        // implementation class resolved for this mode.
        Class<? extends StateClass> implementationClass = EditorStateHandler.getImplementationClass(mode, stateClass);
        Class<? extends StateClass> modelClass = EditorStateHandler.getModelClass(stateClass);
        StateClass settingsModel = (StateClass) settings.get(modelClass);

        if (settingsModel == null) {
            try {
                Constructor<? extends StateClass> constructor;
                try {
                    constructor = implementationClass.getConstructor();
                } catch (Exception e) {
                    throw new RuntimeException("StateClass: \"" + implementationClass + "\" has no default constructor");
                }
                settingsModel = constructor.newInstance();
                // The instance is stored before attach, so a lookup of the same class from attach
                // or initAfterAttach finds it instead of creating a second one. The method is
                // synchronized and reentrant.
                settings.put(modelClass, settingsModel);
                settingsModel.attach(this);
                if (settingsModel instanceof Settings) {
                    ((Settings<?>) settingsModel).initAfterAttach();
                }
            } catch (Exception e) {
                // Every failure, including the missing default constructor, surfaces wrapped in
                // this exception.
                throw new RuntimeException("Error while instance settings class", e);
            }
        }
        return settingsModel;
    }

    public boolean hasFeature(Feature feature) {
        return mode.supports(feature);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: mode, then the File.
        dest.writeSerializable(mode);

        Parcel parcelSettings = Parcel.obtain();
        int settingsCount = 0;
        for (Map.Entry<Class<? extends StateModel<?>>, StateModel<?>> entry : settings.entrySet()) {
            if (entry.getValue() instanceof Settings && entry.getKey() != null) settingsCount++;
        }
        parcelSettings.writeInt(settingsCount);
        for (Map.Entry<Class<? extends StateModel<?>>, StateModel<?>> entry : settings.entrySet()) {
            // Only Settings values with a non-null key are persisted. Other StateModels are
            // dropped.
            if (entry.getValue() instanceof Settings && entry.getKey() != null) {
                parcelSettings.writeSerializable((Serializable) entry.getKey());
                parcelSettings.writeParcelable((Settings<?>) entry.getValue(), flags);
            }
        }
        byte[] outgoingData = parcelSettings.marshall();

        // The settings are written to a temp file and only the file is put into the parcel
        try {
            // Only the File goes into the parcel, which keeps the parcel small. If writing fails,
            // a null File is written to dest.
            File f = File.createTempFile("settingsFile", "dump");
            f.deleteOnExit();
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(f));
            try {
                outputStream.write(outgoingData);
            } finally {
                outputStream.close();
            }
            dest.writeSerializable(f);
        } catch (IOException e) {
            e.printStackTrace();
            dest.writeSerializable(null);
        }

        parcelSettings.recycle();
    }
}
