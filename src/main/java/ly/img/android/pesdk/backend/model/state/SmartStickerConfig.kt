package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * The providers of smart stickers (date, weather and the like), run while the editor is in front.
 * This build has no smart stickers, so there is no provider to start or stop.
 */
class SmartStickerConfig : ImglyState() {

  fun startProvider() {}

  fun stopProvider() {}
}
