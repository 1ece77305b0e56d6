package ly.img.android.extras

import android.os.Parcel
import java.io.Serializable
import android.os.Parcelable

// Type tags: 0 = no type, 1 = HashMap, 2 = Parcel value, 3 = Serializable
fun readSomething2(inParcel: Parcel, typeC: Class<*>?): Any? {
    val controlNumber: Int = inParcel.readInt()
    var out: Any? = null
    when (controlNumber) {
        3 -> {
            out = inParcel.readSerializable()
        }
        2 -> {
            val classLoader = typeC?.classLoader
            out = inParcel.readValue(classLoader)
        }
        1 -> {
            val size = inParcel.readInt()
            val mapClass = typeC?.takeIf { HashMap::class.java.isAssignableFrom(it) }
                ?: throw IllegalArgumentException("Unknown map type in readSomething()")
            val map = mapClass.newInstance() as HashMap<Any?, Any?>
            out = map
            repeat(size) {
                val keyC = inParcel.readSerializable() as Class<*>?
                val valueC = inParcel.readSerializable() as Class<*>?
                map.apply {
                    val key = readSomething2(inParcel, keyC)
                    val value = readSomething2(inParcel, valueC)
                    put(key, value)
                }
            }
        }
        0 -> {
            out = null
        }
        else -> throw IllegalArgumentException("Unknown type in readSomething()")
    }
    return out
}

fun writeSomething(
    outParcel: Parcel,
    something: Any?,
    typeC: Class<*>?,
) {

    if (typeC == null) {
        outParcel.writeInt(0)
    } else when (something) {
        is HashMap<*, *> -> {
            outParcel.writeInt(1)
            outParcel.writeInt(something.size)
            something.forEach { (key, value) ->
                val keyC = key?.javaClass
                val valueC = value?.javaClass
                outParcel.writeSerializable(key?.javaClass)
                outParcel.writeSerializable(value?.javaClass)
                writeSomething(outParcel, key, keyC)
                writeSomething(outParcel, value, valueC)
            }
        }
        is Parcelable, null -> {
            outParcel.writeInt(2)
            outParcel.writeValue(something)
        }
        is Serializable -> {
            outParcel.writeInt(3)
            outParcel.writeSerializable(something)
        }
        else -> {
            outParcel.writeInt(2)
            outParcel.writeValue(something)
        }
    }
}
