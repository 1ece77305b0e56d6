package ly.img.android.core.backend.exif.modes

/**
 * The default [ExifMode].
 */
class DefaultExifMode : ExifMode
