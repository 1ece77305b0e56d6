package ly.img.android.sdk.config

/**
 * @exclude
 */
enum class CanvasAction
