package ly.img.android.parcel

import android.os.Parcel

/**
 * The header of a parcelled state: the name of the class that wrote it.
 */
object ParcelClassHeader {
  @JvmStatic
  fun write(clazz: Class<*>, parcel: Parcel) {
    parcel.writeString(clazz.name)
  }

  /**
   * Reads the header written by [write] and returns the class name in it.
   */
  @JvmStatic
  fun read(clazz: Class<*>, parcel: Parcel): String? = parcel.readString()
}
