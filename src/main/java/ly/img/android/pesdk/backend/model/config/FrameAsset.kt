package ly.img.android.pesdk.backend.model.config

import ly.img.android.model.base.Asset
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset

/**
 * A frame of the asset config.
 *
 * @param patch the frame's images.
 * @param relativeScale frame width relative to the image.
 * @param fixedRatio whether the frame keeps its own aspect ratio.
 */
class FrameAsset(
    id: String,
    val patch: CustomPatchFrameAsset,
    val relativeScale: Float,
    val fixedRatio: Boolean
) : Asset(id)
