package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.filter.FilterBase
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.sdk.data.AssetList
import ly.img.android.model.base.Asset
import ly.img.android.model.base.CropAspectAsset

/**
 * AssetConfig can be used to hold configurations for assets.
 * @see updateConfigs
 * @see addConfigs
 */
class AssetConfig : ImglySettings {
    /**
     * The Polymorph Map of the AssetLists
     * @see getAssetList
     */
    @Suppress("UNCHECKED_CAST")
    private var assetMaps: HashMap<Class<out Asset>, AssetList<in Asset>> by ValueSetting(
            HashMap<Class<out Asset>, AssetList<in Asset>>().apply {
                // Default crop ratios. The order of the add calls is the order of the list, with
                // FREE_CROP first.
                val cropAspects: AssetList<CropAspectAsset> =
                        AssetList(CropAspectAsset::class.java).apply {
                            add(CropAspectAsset.FREE_CROP)
                            add(CropAspectAsset("imgly_crop_1_1", 1, 1, false))
                            add(CropAspectAsset("imgly_crop_16_9", 16, 9, false))
                            add(CropAspectAsset("imgly_crop_9_16", 9, 16, false))
                            add(CropAspectAsset("imgly_crop_4_3", 4, 3, false))
                            add(CropAspectAsset("imgly_crop_3_4", 3, 4, false))
                            add(CropAspectAsset("imgly_crop_3_2", 3, 2, false))
                            add(CropAspectAsset("imgly_crop_2_3", 2, 3, false))
                        }
                // The cast is needed because the map holds AssetList<in Asset>. The key is
                // CropAspectAsset's class, so getAssetList(CropAspectAsset::class.java) returns
                // this list.
                put(CropAspectAsset::class.java, cropAspects as AssetList<in Asset>)
                // The neutral filter, which the filter list offers first.
                put(FilterBase::class.java, AssetList(FilterBase::class.java).apply { add(FilterBase.NONE) } as AssetList<in Asset>)
            },
            HashMap::class.java,
            RevertStrategy.NONE,
            true,
            arrayOf()
    )

    /**
     * Creates an AssetConfig, optionally restored from a parcel.
     *
     * @param parcel to init the state, or null for an empty config
     */
    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    /**
     * Always reports no values, whatever the asset lists contain.
     */
    override fun hasValues(): Boolean {
        return false
    }

    /**
     * See [updateConfigs]
     */
    fun addConfigs(vararg configs: Asset) = updateConfigs(false, *configs)

    /**
     * Add or update any amount of [Asset]s into the belonging [AssetList]s
     *
     * @param update false will add the configs into the Asset list they belong to.
     *               true will replace the old assets with the same
     *               identifier or add the config if it not existed before.
     * @param configs one or more to add or update.
     *
     * @see AssetList.replaceOrAdd
     * @see AssetList.add
     */
    fun updateConfigs(update: Boolean, vararg configs: Asset) {
        // Caches the last list used, so a run of configs with the same modelClass does one map
        // lookup. For example, configs of classes A, A, B cause two lookups.
        var currentList: AssetList<in Asset>? = null
        configs.forEach {
            val clazz = it.modelClass
            if (currentList == null || clazz != currentList?.assetClass) {
                currentList = getOrCreateAssetList(clazz)
            }
            // With update the asset replaces one with the same identifier or is appended. Without
            // it the asset is always appended.
            if (update)
                currentList?.replaceOrAdd(it)
            else
                currentList?.add(it)
        }
    }

    /**
     * Returns the AssetList based on the class Type of T.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Asset> getAssetList(type: Class<T>): AssetList<T> {
        val map = assetMaps

        // getOrPut stores the new empty list, so later calls for the same type return that same
        // instance. The unchecked cast relies on each list being stored under its own asset class.
        return map.getOrPut(type) {
            AssetList(type) as AssetList<in Asset>
        } as AssetList<T>
    }

    /**
     * Gets the AssetList for the given asset class or creates a new one.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getOrCreateAssetList(clazz: Class<out Asset>): AssetList<in Asset> {
        // Creates and stores an empty list on first use, so configs of a new class never fail.
        return assetMaps.getOrPut(clazz) {
            AssetList(clazz as Class<Asset>)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR to create this object using
     * a [Parcel] with [android.os.Parcelable]
     */
    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AssetConfig> = object : Parcelable.Creator<AssetConfig> {
            override fun createFromParcel(source: Parcel): AssetConfig =
                    AssetConfig(source)

            override fun newArray(size: Int): Array<AssetConfig?> =
                    arrayOfNulls<AssetConfig>(size)
        }
    }
}
