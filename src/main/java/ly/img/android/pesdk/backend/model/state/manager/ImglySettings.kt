/*
 * Keeps a subclass's delegated properties as an ordered list of setting delegates and moves their
 * values to and from parcels and value dumps. Each ValueSetting adds itself to the list when it is
 * constructed, and that index is the key for parcel restore, dumps and lock states, so the
 * declaration order of properties must match between writer and reader. The parcel constructor
 * first reads one ParcelCache per written setting; each delegate created afterwards takes the
 * cache at its own index. updateLockStates then switches every delegate between editable and
 * locked according to canEdit.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import kotlin.reflect.KProperty
import ly.img.android.extras.readValue
import ly.img.android.extras.writeValue
import ly.img.android.common.parcel.ParcelableValue
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * Settings are more or less a model of an editor.
 * ImglySettings offers the feature to delegate the field access.
 *
 * ImglySettings offers parcelable, so settings can be saved and restored from a parcel.
 *
 */
abstract class ImglySettings : Settings<Enum<*>> {

    /**
     * Set once any value setting uses a revert strategy other than NONE.
     */
    var isRevertible: Boolean = false
        private set

    private val settings: ArrayList<SettingDelegate<*>> = ArrayList()
    /**
     * Built on first access from each setting's isSaveable, so its size is fixed then; a setting
     * registered later has no entry.
     */
    protected val lockStates: Array<Boolean> by lazy {
        Array<Boolean>(settings.size) { false }.also { arr ->
            settings.forEachIndexed { index, current -> arr[index] = current.isSaveable }
        }
    }
    /**
     * Filled only by the parcel constructor; slot i belongs to the i-th registered setting and is
     * set to null once that setting has read it.
     */
    private val parcelCaches: ArrayList<ParcelCache?> = ArrayList()

    /**
     * True if at least one setting is loaded, meaning it was restored from a parcel or was changed
     * by a set on a saveable setting.
     */
    override fun hasValues(): Boolean = settings.firstOrNull { it.isLoaded } != null

    /**
     * One entry per setting in registration order, as produced by ValueHelper.dumpValue for that
     * setting's revert strategy.
     */
    fun dumpValues(): Array<Any?> {
        return Array(settings.size) {
            settings[it].dumpValue
        }
    }

    protected open val canEdit: Boolean
        get() = true

    /**
     * Applies the given dump to the current values.
     */
    fun applyDumpValues(dump: Array<Any?>): Boolean {
        // The dump must have at least as many entries as there are settings; since applyDump
        // returns true in every branch, the result is true whenever any setting exists.
        var applied = false
        settings.forEachIndexed { index, it ->
            if (it.applyDump(dump[index])) applied = true
        }

        return applied
    }

    override fun updateLockStates() {
        super.updateLockStates()
        // Runs after the base update so that each delegate reads the current canEdit.
        settings.forEach { it.updateLockState() }
    }

    constructor() : super()

    @Suppress("UNCHECKED_CAST")
    protected constructor(parcel: Parcel?) : super(parcel) {
        if (parcel != null) {
            val cl = ParcelCache::class.java.classLoader
            // Mirrors writeToParcel: a count, then that many caches in the same order.
            val size = parcel.readInt()
            repeat(size) {
                parcelCaches.add(parcel.readParcelable(cl))
            }

            // Covers settings registered before this body runs; each of them needs a non-null
            // cache at its index.
            settings.forEachIndexed { index, it ->
                it.readFromParcelCache(parcelCaches[index]!!)
                parcelCaches[index] = null
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)

        // The parcel constructor reads back this count and order.
        dest.writeInt(settings.size)
        settings.forEach {
            dest.writeParcelable(ParcelCache(it), 0)
        }
    }

    protected inner class ValueSetting<T> internal constructor(
        initialValue: T,
        override val valueClass: Class<*>?,
        private val revertStrategy: RevertStrategy,
        override val isSaveable: Boolean,
        private val callOnChange: Array<String> = arrayOf()
    ) : SettingDelegate<T> {
        override var isLoaded: Boolean = false
        override var value: T? = initialValue
        private var lockedValue: T? = initialValue
        private var lockState = LockState.UNINITIALIZED

        /**
         * Before the add, settings.size equals this delegate's own index, so it picks the matching
         * cache and counts as loaded.
         */
        init {
            parcelCaches.getOrNull(settings.size)?.let {
                readFromParcelCache(it)
                parcelCaches[settings.size] = null
                isLoaded = true
            }

            settings.add(this)
            // Once true, this stays true.
            isRevertible = isRevertible || revertStrategy != RevertStrategy.NONE
        }

        @Suppress("UNCHECKED_CAST")
        override fun applyDump(o: Any?): Boolean {
            val v: Any? = ValueHelper.prepareValue(o, revertStrategy)
            when (revertStrategy) {
                // The list is rebuilt in place from the prepared dump.
                RevertStrategy.SETTINGS_LIST_REVERT -> {
                    // Requires value to be a mutable list of settings.
                    val list: MutableList<Settings<*>> = value as MutableList<Settings<*>>
                    list.clear()
                    list.addAll(v as List<Settings<*>>)
                }

                RevertStrategy.REVERTIBLE_INTERFACE -> {
                    (value as? Revertible)?.restore(v)
                }

                RevertStrategy.NONE -> {
                    // do nothing
                }

                // A changed value sends its change events, as a set value does.
                else -> {
                    // Example: a value of 3 and a dump of 3 change nothing and send no events.
                    if (value != v) {
                        value = v as T
                        callOnChange.forEach {
                            this@ImglySettings.dispatchEvent(it)
                        }
                    }
                }
            }
            return true
        }

        override val dumpValue: Any?
            get() = ValueHelper.dumpValue(value, revertStrategy)

        /**
         * UNINITIALIZED stores silently and clears isLoaded; LOCKED ignores the value and only
         * logs; UNLOCKED stores it and dispatches every callOnChange event.
         */
        override fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T) {
            when (lockState) {
                LockState.UNINITIALIZED -> {
                    isLoaded = false
                    this.value = value
                }

                LockState.LOCKED -> {
                    Log.i(
                        "EDITOR", "INFO: Your current licence, doesn't allow to edit "
                                + thisRef.javaClass.simpleName + ". Your changes are ignored"
                    )
                }

                LockState.UNLOCKED -> {
                    // isLoaded stays true once set; otherwise a saveable setting becomes loaded
                    // only on a real change, e.g. setting 2 over 2 keeps it false, setting 3 makes
                    // it true.
                    isLoaded = if (isLoaded) true else isSaveable && this.value != value
                    this.value = value
                    callOnChange.forEach {
                        this@ImglySettings.dispatchEvent(it)
                    }
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun readFromParcelCache(parcelCache: ParcelCache) {
            valueClass?.let {
                // A collection class is created through its no-argument constructor and filled
                // from the cache, so the value gets a fresh instance of the declared class; with a
                // null valueClass the value stays unchanged.
                if (MutableCollection::class.java.isAssignableFrom(it)) {
                    val list = it.newInstance() as MutableCollection<Any?>
                    (parcelCache.value as? Collection<*>)?.let { col ->
                        list.addAll(col)
                    }
                    value = list as T
                } else {
                    value = parcelCache.value as T
                }
            }
        }

        override fun updateLockState() {
            // When locked, value is cleared and reads return lockedValue, which is still the
            // initial value unless an earlier unlock set it to null.
            lockState = if (canEdit) {
                lockedValue = null
                LockState.UNLOCKED
            } else {
                value = null
                LockState.LOCKED
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Settings<*>, property: KProperty<*>): T {
            return when (lockState) {
                LockState.UNLOCKED, LockState.UNINITIALIZED -> {
                    value
                }

                else -> {
                    lockedValue
                }
            } as T
        }

    }

    /**
     * Carries one setting across a parcel: the value's class, written as Serializable, is read
     * first and decides how the value is read.
     */
    protected class ParcelCache : ParcelableValue {
        val value: Any?
        private val valueClass: Class<*>?

        constructor(parcel: Parcel) {
            valueClass = parcel.readSerializable() as? Class<*>
            this.value = readValue(parcel, valueClass)
        }

        constructor(value: SettingDelegate<*>) {
            valueClass = value.valueClass
            // A delegate without a valueClass is written with a null value.
            this.value = if (valueClass != null)
                value.value
            else null
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeSerializable(valueClass)
            writeValue(dest, value, valueClass)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ParcelCache> = object : Parcelable.Creator<ParcelCache> {
                override fun createFromParcel(source: Parcel): ParcelCache {
                    return ParcelCache(source)
                }

                override fun newArray(size: Int): Array<ParcelCache?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    protected interface SettingDelegate<T> {
        val isLoaded: Boolean
        val valueClass: Class<*>?
        val isSaveable: Boolean
        val value: T?
        fun applyDump(o: Any?): Boolean
        val dumpValue: Any?
        operator fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T)
        fun readFromParcelCache(parcelCache: ParcelCache)
        fun updateLockState()
        operator fun getValue(thisRef: Settings<*>, property: KProperty<*>): T
    }

    private enum class LockState {
        /**
         * Every delegate starts UNINITIALIZED until its first updateLockState.
         */
        UNLOCKED, LOCKED, UNINITIALIZED
    }

}
