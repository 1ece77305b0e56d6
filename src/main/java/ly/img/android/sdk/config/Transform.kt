package ly.img.android.sdk.config

import ly.img.android.model.base.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Settings of the transform tool: the crop ratios offered and whether free cropping is allowed.
 */
class Transform {
    var allowFreeCrop: Boolean? = null
    var items: Array<CropRatio>? = null

    /**
     * Replaces the crop ratios in the asset config with [items] and drops free cropping when
     * [allowFreeCrop] is false.
     */
    fun applyOn(settingsList: StateHandler) {
        val aspects = settingsList.assetConfig.getAssetList(CropAspectAsset::class.java)
        items?.let { ratios ->
            aspects.clear()
            aspects.add(CropAspectAsset.FREE_CROP)
            ratios.forEach {
                aspects.add(CropAspectAsset("imgly_crop_${it.width}_${it.height}", it.width, it.height, false))
            }
        }
        if (allowFreeCrop == false) {
            aspects.remove(CropAspectAsset.FREE_CROP)
        }
    }
}
