/*
 * Reads and writes Intent extras whose accessor is chosen at run time from a KClass. Both methods
 * lower-case the class's simple name and dispatch on it: primitive names go to the matching typed
 * accessor, and any other class tries Parcelable first, then Serializable. A class implementing
 * both is therefore handled as Parcelable. Any other type throws IllegalArgumentException with no
 * message, so one id should be written and read with the same KClass.
 */
package ly.img.android.extras

import android.content.Intent
import android.os.Parcelable
import java.io.Serializable
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.jvm.java
import kotlin.reflect.KClass

object IntentExtras {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> getExtra(intent: Intent, id: String, typeClass: KClass<*>): T? {
        // Int::class gives the primitive name "int", while java.lang.Integer gives "integer", so
        // both spellings are matched below.
        val typeName = typeClass.java.simpleName.lowercase(Locale.ROOT)
        // A missing id yields null rather than the typed defaults. A default such as -1 or NaN
        // appears only when the id exists but holds a value of another type.
        return if (intent.hasExtra(id))
            when (typeName) {
                "byte" -> intent.getByteExtra(id, -1)
                "boolean" -> intent.getBooleanExtra(id, false)
                "short" -> intent.getShortExtra(id, -1)
                "long" -> intent.getLongExtra(id, -1L)
                "int", "integer" -> intent.getIntExtra(id, -1)
                "float" -> intent.getFloatExtra(id, Float.NaN)
                "double" -> intent.getDoubleExtra(id, Double.NaN)
                "char" -> intent.getCharExtra(id, ' ')
                else ->
                    when {
                        Parcelable::class.java.isAssignableFrom(typeClass.java) ->
                            intent.getParcelableExtra<Parcelable>(id)
                        Serializable::class.java.isAssignableFrom(typeClass.java) ->
                            intent.getSerializableExtra(id)
                        else -> throw IllegalArgumentException()
                    } as Any
            } as T?
        else null
    }

    @JvmStatic
    fun <T> putExtra(intent: Intent, id: String, typeClass: KClass<*>, extra: T?) {
        val typeName = typeClass.java.simpleName.lowercase(Locale.ROOT)
        when (typeName) {
            "byte" -> intent.putExtra(id, extra as Byte?)
            "boolean" -> intent.putExtra(id, extra as Boolean?)
            "short" -> intent.putExtra(id, extra as Short?)
            "long" -> intent.putExtra(id, extra as Long?)
            "int", "integer" -> intent.putExtra(id, extra as Int?)
            "float" -> intent.putExtra(id, extra as Float?)
            "double" -> intent.putExtra(id, extra as Double?)
            "char" -> intent.putExtra(id, extra as Char?)
            else ->
                when {
                    Parcelable::class.java.isAssignableFrom(typeClass.java) ->
                        intent.putExtra(id, extra as Parcelable?)
                    Serializable::class.java.isAssignableFrom(typeClass.java) ->
                        intent.putExtra(id, extra as Serializable?)
                    else -> throw IllegalArgumentException()
                }
        }
    }

}
