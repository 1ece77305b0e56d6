package ly.img.android.core.backend.exif.modes

import java.io.Serializable

/**
 * How the export handles the Exif metadata of the source.
 */
interface ExifMode : Serializable
