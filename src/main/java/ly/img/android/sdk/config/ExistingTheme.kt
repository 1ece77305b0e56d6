package ly.img.android.sdk.config

/**
 * @exclude
 */
class ExistingTheme
