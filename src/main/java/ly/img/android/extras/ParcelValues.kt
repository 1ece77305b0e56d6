/*
 * Writes a value to a Parcel as an int type tag followed by its data, and readValue reads it back
 * by the same tag, recursing into HashMap entries. Reads must mirror writes in order and class,
 * since only the tag marks how the next bytes are laid out.
 */
package ly.img.android.extras

import android.os.Parcel
import java.io.Serializable
import android.os.Parcelable

// Type tags: 0 = no type, 1 = HashMap, 2 = Parcel value, 3 = Serializable
fun readValue(inParcel: Parcel, typeClass: Class<*>?): Any? {
    val typeTag: Int = inParcel.readInt()
    var out: Any? = null
    when (typeTag) {
        3 -> {
            out = inParcel.readSerializable()
        }
        2 -> {
            // Parcel.readValue is given the class's loader, and a null typeClass passes a null
            // loader.
            val classLoader = typeClass?.classLoader
            out = inParcel.readValue(classLoader)
        }
        1 -> {
            val size = inParcel.readInt()
            val mapClass = typeClass?.takeIf { HashMap::class.java.isAssignableFrom(it) }
                ?: throw IllegalArgumentException("Unknown map type in readValue()")
            // newInstance needs the map class to have an accessible no-argument constructor.
            val map = mapClass.newInstance() as HashMap<Any?, Any?>
            out = map
            repeat(size) {
                // Each entry's key and value classes are read before their values, so the
                // recursive reads get the class each value was written with.
                val keyClass = inParcel.readSerializable() as Class<*>?
                val valueClass = inParcel.readSerializable() as Class<*>?
                map.apply {
                    val key = readValue(inParcel, keyClass)
                    val value = readValue(inParcel, valueClass)
                    put(key, value)
                }
            }
        }
        0 -> {
            out = null
        }
        else -> throw IllegalArgumentException("Unknown type in readValue()")
    }
    return out
}

fun writeValue(
    outParcel: Parcel,
    item: Any?,
    typeClass: Class<*>?,
) {

    // A null class, as for a null map key or value, writes only tag 0, which reads back as null.
    if (typeClass == null) {
        outParcel.writeInt(0)
    } else when (item) {
        is HashMap<*, *> -> {
            outParcel.writeInt(1)
            outParcel.writeInt(item.size)
            item.forEach { (key, value) ->
                val keyClass = key?.javaClass
                val valueClass = value?.javaClass
                outParcel.writeSerializable(key?.javaClass)
                outParcel.writeSerializable(value?.javaClass)
                writeValue(outParcel, key, keyClass)
                writeValue(outParcel, value, valueClass)
            }
        }
        is Parcelable, null -> {
            outParcel.writeInt(2)
            outParcel.writeValue(item)
        }
        is Serializable -> {
            outParcel.writeInt(3)
            outParcel.writeSerializable(item)
        }
        else -> {
            outParcel.writeInt(2)
            outParcel.writeValue(item)
        }
    }
}
