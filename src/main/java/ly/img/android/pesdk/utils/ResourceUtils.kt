package ly.img.android.pesdk.utils

import androidx.annotation.ArrayRes
import ly.img.android.AppContextProvider

/**
 * Helpers for app resources.
 */
object ResourceUtils {

  /**
   * Reads an array resource of class names; an item that refers to another array adds that array's
   * classes in its place.
   *
   * @param type the type the classes must extend
   */
  @JvmStatic
  fun <T> recursiveClassArray(@ArrayRes id: Int, type: Class<T>): Array<Class<out T>> {
    val classes = ArrayList<Class<out T>>()
    addClasses(id, type, classes)
    return classes.toTypedArray()
  }

  private fun <T> addClasses(@ArrayRes id: Int, type: Class<T>, classes: MutableList<Class<out T>>) {
    val resources = AppContextProvider.getAppResources()
    val array = resources.obtainTypedArray(id)
    try {
      for (index in 0 until array.length()) {
        val reference = array.getResourceId(index, 0)
        if (reference != 0 && resources.getResourceTypeName(reference) == "array") {
          addClasses(reference, type, classes)
        } else {
          classes.add(Class.forName(array.getString(index)!!).asSubclass(type))
        }
      }
    } finally {
      array.recycle()
    }
  }
}
