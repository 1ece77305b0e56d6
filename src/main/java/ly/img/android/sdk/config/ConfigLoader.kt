/*
 * Turns nested configuration maps of string keys into typed settings objects by reflection, with
 * one reader built per supported class when ConfigLoader is first used. readFrom hands the top map
 * to the Configuration reader, and that reader creates an instance and passes each entry to a
 * setter bound to a public setter, a parseRaw method or a public field. Setter arguments are
 * converted by convertNumber for numbers, by a string conversion, or by convertValue, which
 * handles arrays, enums and nested maps and recurses through the shared reader table. Unknown keys
 * and values that cannot be converted are logged and skipped, while bad numbers and unknown enum
 * names throw.
 */
package ly.img.android.sdk.config

import android.net.Uri
import android.util.Log
import kotlin.reflect.KClass
import ly.img.android.AppContextProvider
import ly.img.android.pesdk.backend.decoder.Decoder

/**
 * This loads Configuration-Hash-Tables.
 *
 * @see [Configuration]
 */
object ConfigLoader {

    /**
     * Reads instances of objectClass from parsed configuration values, using a map from key names
     * to setter closures that is built once in init.
     */
    @Suppress("ClassName")
    class ObjectReader<T>(val objectClass: Class<T>) {

        /** Only used for error messages */
        private var currentParseValueForErrors = "Unknown"

        /**
         * Maps a key to a closure that writes the value into an instance. It is filled in
         * insertion order, so a setter-derived key always takes precedence over a public field of
         * the same name.
         */
        private val setters: Map<String, (T, Any?) -> Unit>

        /**
         * Set when objectClass has any public method named parseRaw, whatever its parameters. Once
         * set, setValue sends every key to the parseRaw entry, and convertValue may pass non-map
         * values to readRaw.
         */
        private var hasParseRaw = false

        /**
         * Checks a numeric configuration value against the parameter type and returns the
         * converted value. For example, 2.5 for an int is 0.5 away from 2, so it is rejected,
         * while 3.00005 becomes 3. Booleans pass through only when the target is boolean.
         */
        fun convertNumber(value: Any?, type: Class<*>, min: Double = -Double.MAX_VALUE, max: Double = Double.MAX_VALUE): Any? {
            val typeName = type.simpleName.toLowerCase()

            if (typeName == "boolean") {
                return value as Boolean
            }

            if (value is Number) {
                val newValue = when (typeName) {
                    "short" -> value.toShort()
                    "byte" -> value.toByte()
                    "int", "integer" -> value.toInt()
                    "long" -> value.toLong()
                    "float" -> value.toFloat()
                    "double" -> value.toDouble()
                    "char" -> value.toInt()
                    else -> throw IllegalArgumentException("$currentParseValueForErrors has a not supported Type $typeName")
                } as Number

                // The precision check compares the original double with the converted value, so
                // fractions, and values that wrap around when narrowed to a smaller type, both
                // fail here.
                if (Math.abs(value.toDouble() - newValue.toDouble()) <= 0.0001) {
                    val doubleValue = value.toDouble()
                    // The range is tested on the unconverted value. With a NumberRange of 0 to 1,
                    // a float of 1.5 throws even though it converts exactly.
                    if (doubleValue >= min && doubleValue <= max) {
                        // A char setter takes the number as its character code.
                        return if (typeName == "char") newValue.toInt().toChar() else newValue
                    } else {
                        throw IllegalArgumentException("$currentParseValueForErrors = \"$value\" is out of range \"$min\" - \"$max\"")
                    }
                } else {
                    throw IllegalArgumentException("$currentParseValueForErrors has a Number converting of \"$value\" to $typeName with to high lost of precision, lost \"${Math.abs(value.toDouble() - newValue.toDouble())}\"")
                }
            }

            // A boolean given for a numeric type gets a distinct message. Any other non-number,
            // such as a string, falls through to the generic error.
            if (value is Boolean) {
                throw IllegalArgumentException("Boolean given, but Number required")
            }

            throw IllegalArgumentException("Value is not a NumberType")
        }

        /**
         * Converts one value to the parameter type, trying these cases in order: null, primitive
         * array, object array, enum, an already compatible value, then a registered reader. It
         * returns null after logging when nothing matches.
         */
        fun convertValue(value: Any?, type: Class<*>): Any? {
            if (value == null) {
                return null
            }

            // Arrays with primitive components are read into native arrays.
            if (type.isArray && type.componentType!!.isPrimitive) {
                return convertPrimitiveArray(value, type)
            }

            var returnValue: Any? = null
            if (type.isArray) {
                // try to parse arrays
                returnValue = convertObjectArray(value, type)
            } else if (type.isEnum) {
                // A static forValue(String) method on the enum is tried first. Any exception,
                // including a missing method, falls back to matching constant names, so "top-left"
                // looks for TOP_LEFT.
                try {
                    val forValue = type.getDeclaredMethod("forValue", String::class.java)
                    returnValue = forValue.invoke(null, value.toString())
                } catch (e: Exception) {
                    val constants = type.enumConstants
                    val constantName = value.toString().toUpperCase().replace("-", "_").replace("/", "_")
                    returnValue = constants.firstOrNull { (it as Enum<*>).name == constantName }
                        ?: throw IllegalArgumentException("No enum constant ${type.canonicalName}.$constantName")
                }
            } else if (type.isAssignableFrom(value.javaClass)) {
                // A value whose runtime class already fits the parameter, such as a map for a Map
                // parameter, is passed on unchanged.
                returnValue = value
            } else {
                // The lookup uses the shared reader table of the enclosing object, so nested types
                // resolve only if they are listed in supportedClasses.
                val reader = ConfigLoader.reader[type] as ObjectReader<Any>?
                if (reader == null) {
                    // Without a reader, numbers are still converted directly, which covers boxed
                    // number parameters. Other values are only logged, leaving returnValue null.
                    if (value.javaClass.isPrimitive || value is Number) {
                        // No mapper for this type, convert the value as a number
                        return convertNumber(value, type)
                    } else {
                        Log.e("ImglyConfigLoader", "$currentParseValueForErrors = $value not convertible to $type" + ", mapper not found.")
                    }
                } else {
                    // A map value is read field by field. Any other value is handed to parseRaw
                    // only when the target class declares one.
                    if (value is Map<*, *>) {
                        returnValue = reader.readObjectMap(value as Map<String, *>)
                    } else {
                        if (reader.hasParseRaw) {
                            returnValue = reader.readRaw(value)
                        } else {
                            Log.e("ImglyConfigLoader", "$currentParseValueForErrors = $value not convertible to $type" + ", mapper not match.")
                        }
                    }
                }
            }

            return returnValue
        }

        /**
         * Builds a typed object array of the component type from a parsed list and converts each
         * element on its own, so nested arrays and objects recurse through convertValue.
         */
        private fun convertObjectArray(obj: Any?, type: Class<*>): Array<Any?> {
            val list = obj as ArrayList<*>
            val componentType = type.componentType
                ?: throw RuntimeException("Configuration try to read Array without componentType $obj")
            val returnValue = java.lang.reflect.Array.newInstance(componentType, list.size) as Array<Any?>

            for (i in 0 until list.size) {
                val value = list[i]!!
                returnValue[i] = convertValue(value, componentType)
            }

            return returnValue
        }

        /**
         * Copies a parsed list of numbers into the matching native array. Elements are narrowed
         * without the precision or range checks that convertNumber applies.
         */
        private fun convertPrimitiveArray(obj: Any?, type: Class<*>): Any {
            val list = obj as ArrayList<Number>
            val componentType = type.componentType
                ?: throw RuntimeException("$currentParseValueForErrors try to read Array without componentType $obj")

            return when (componentType.name) {
                "float" -> {
                    val returnValue = FloatArray(list.size)
                    for (i in 0 until list.size) {
                        returnValue[i] = list[i].toFloat()
                    }
                    returnValue
                }
                "double" -> {
                    val returnValue = DoubleArray(list.size)
                    for (i in 0 until list.size) {
                        returnValue[i] = list[i].toDouble()
                    }
                    returnValue
                }
                "byte" -> {
                    val returnValue = ByteArray(list.size)
                    for (i in 0 until list.size) {
                        returnValue[i] = list[i].toByte()
                    }
                    returnValue
                }
                "char" -> {
                    val returnValue = CharArray(list.size)
                    for (i in 0 until list.size) {
                        returnValue[i] = list[i].toChar()
                    }
                    returnValue
                }
                "short" -> {
                    val returnValue = ShortArray(list.size)
                    for (i in 0 until list.size) {
                        returnValue[i] = list[i].toShort()
                    }
                    returnValue
                }
                "int" -> {
                    val returnValue = IntArray(list.size)
                    for (i in 0 until list.size) {
                        returnValue[i] = list[i].toInt()
                    }
                    returnValue
                }
                "long" -> {
                    val returnValue = LongArray(list.size)
                    for (i in 0 until list.size) {
                        returnValue[i] = list[i].toLong()
                    }
                    returnValue
                }
                // Read BooleanList
                "boolean" -> {
                    // Boolean arrays reinterpret the same list as booleans, because the cast to a
                    // list of numbers above is not checked at run time.
                    val listBooleans = obj as ArrayList<Boolean>
                    val returnValue = BooleanArray(listBooleans.size)
                    for (i in 0 until listBooleans.size) {
                        returnValue[i] = listBooleans[i]
                    }
                    returnValue
                }
                else -> throw RuntimeException("$currentParseValueForErrors can't convert native array of type: $type from value: $obj")
            }

        }

        /**
         * Scans every public method, including inherited ones, and registers a closure for each
         * one-argument setter or parseRaw. It then adds public fields whose names are not yet
         * taken.
         */
        init {
            val readMethods = LinkedHashMap<String, (T, Any?) -> Unit>()

            for (method in objectClass.methods) {
                val methodName = method.name

                if (methodName == "parseRaw") {
                    hasParseRaw = true
                }

                val isSetter = methodName.startsWith("set")
                if ((isSetter || methodName == "parseRaw") && method.parameterTypes.size == 1) {
                    // The key drops the "set" prefix and lowercases the first letter, so
                    // setMaxSize becomes maxSize, while parseRaw keeps its own name.
                    val key = if (isSetter) methodName.substring(3).decapitalize() else methodName

                    val type = method.parameterTypes[0]

                    // Numeric setters skip null values entirely, so the instance keeps its default
                    // value for that key.
                    if (type.isPrimitive || Number::class.java.isAssignableFrom(type)) {
                        readMethods[key] = { obj: T, value: Any? ->
                            currentParseValueForErrors = "Value $key in $objectClass"

                            if (value != null) {
                                // A NumberRange annotation on the setter narrows the accepted
                                // range. Without it, any finite double passes the range test.
                                val numberRangeAnnotation = method.getAnnotation(NumberRange::class.java)
                                if (numberRangeAnnotation != null) {
                                    method.invoke(obj, convertNumber(value, type, numberRangeAnnotation.from, numberRangeAnnotation.to))
                                } else {
                                    method.invoke(obj, convertNumber(value, type))
                                }
                            }
                        }
                    } else if (String::class.java.isAssignableFrom(type)) {
                        // String setters accept any value through toString, so a number 5 is
                        // stored as "5", while null passes through as null.
                        readMethods[key] = { obj: T, value: Any? ->
                            currentParseValueForErrors = "Value $key in $objectClass"

                            method.invoke(obj, value?.toString())
                        }
                    } else {
                        // Every other parameter type goes through convertValue, which may pass
                        // null into the setter when conversion fails.
                        readMethods[key] = { obj: T, value: Any? ->
                            currentParseValueForErrors = "Value $key in $objectClass"

                            method.invoke(obj, convertValue(value, type))
                        }
                    }
                }
            }

            // Field closures assign the value exactly as parsed, with no conversion, so the map
            // value must already match the field type.
            for (field in objectClass.fields) {
                val key = field.name
                if (!readMethods.containsKey(key)) {
                    readMethods[key] = { obj, value -> field.set(obj, value) }
                }
            }

            this.setters = readMethods

        }

        /**
         * Needs a no-argument constructor that newInstance can call. The entries are applied in
         * the map's iteration order, and a later setter can overwrite state set by an earlier one.
         */
        fun readObjectMap(hashMap: Map<String, *>): T {

            val obj = objectClass.newInstance()

            for ((key, value) in hashMap) {
                setValue(obj, key, value)
            }

            return obj
        }

        /**
         * Builds an instance from a non-map value through parseRaw. Any exception is logged and
         * null is returned, so the caller receives null instead of an error.
         */
        fun readRaw(value: Any?): Any? {
            if (value == null) {
                return null
            }

            try {
                val obj = objectClass.newInstance()
                setters["parseRaw"]!!.invoke(obj, value)

                return obj
            } catch (e: Exception) {
                Log.i("Tag", e.message + " " + e.stackTrace)
            }

            return null
        }

        /**
         * For classes with parseRaw, the key is ignored and each entry's value is passed to
         * parseRaw. Otherwise an unknown key is logged and skipped instead of failing the whole
         * read.
         */
        fun setValue(obj: T, id: String, value: Any?) {
            if (hasParseRaw) {
                setters["parseRaw"]!!.invoke(obj, value)
            } else {
                val setter = setters[id]
                if (setter == null) {
                    Log.e("ImglyConfigLoader", "Configuration contains unsupported value $id in $obj")
                } else {
                    setter.invoke(obj, value)
                }
            }
        }

    }

    /**
     * Creates an ObjectReader for a class; it is used only to build the shared reader table.
     */
    internal class ObjectMapper {
        fun <T> reader(c: Class<T>): ObjectReader<T> {
            return ObjectReader(c)
        }
    }

    /**
     * List of supported classes, which are be mapped
     */
    private val supportedClasses = arrayListOf<KClass<out Any>>(
            Adjustment::class,
            AdjustmentTool::class,
            AssetURI::class,
            BlendMode::class,
            Brush::class,
            BrushAction::class,
            BrushCanvasAction::class,
            CanvasAction::class,
            Color::class,
            ColorPalette::class,
            Configuration::class,
            CropRatio::class,
            Custom::class,
            DuoToneFilter::class,
            ExistingFilterCategory::class,
            FilterItem::class,
            ExistingItem::class,
            ExistingStickerCategory::class,
            ExistingStickerCategoryItem::class,
            ExistingTheme::class,
            Export::class,
            Filter::class,
            FilterCategory::class,
            FilterCategoryClass::class,
            FilterClass::class,
            Focus::class,
            FocusTool::class,
            Font::class,
            FontElement::class,
            Frame::class,
            FrameAction::class,
            FrameClass::class,
            FrameImageGroup::class,
            FrameItem::class,
            FrameLayoutMode::class,
            FrameTileMode::class,
            Image::class,
            ImageExportType::class,
            ImageFormat::class,
            ImageGroups::class,
            MainCanvasAction::class,
            NamedItem::class,
            Overlay::class,
            OverlayClass::class,
            OverlayItem::class,
            Position::class,
            Rotation::class,
            Serialization::class,
            SerializationExportType::class,
            Snapping::class,
            Sticker::class,
            StickerAction::class,
            StickerCanvasAction::class,
            StickerCategory::class,
            StickerCategoryClass::class,
            StickerClass::class,
            Text::class,
            TextAction::class,
            Textdesign::class,
            TextdesignCanvasAction::class,
            Theme::class,
            TintMode::class,
            Tool::class,
            Transform::class,
            UniqueItem::class,
            URI::class,
            Video::class,
            VideoCodec::class,
            VideoFormat::class)

    private val mapper = ObjectMapper()
    /**
     * Built once when ConfigLoader initializes, one reader per listed class. Each reader's init
     * reflects over its class at this point, so reflection cost is paid up front.
     */
    private val reader: Map<Class<*>, ObjectReader<*>> = supportedClasses.map { it.java to mapper.reader(it.java) }.toMap()

    /**
     * Strings without a scheme separator are first treated as resource names in the app's package.
     * The lookup tries drawable, then raw, then any type, and getIdentifier returns 0 when a
     * lookup misses.
     */
    fun parseUri(value: String): Uri {
        return if (!value.contains("://")) {
            // Try to get as resource from the app's resources
            val context = AppContextProvider.getAppContext()
            val resource = context.resources
            var id = resource.getIdentifier(value, "drawable", context.packageName)
            if (id == 0) {
                id = resource.getIdentifier(value, "raw", context.packageName)
            }
            if (id == 0) {
                id = resource.getIdentifier(value, null, context.packageName)
            }
            // When a resource is found, its id becomes a resource URI. Otherwise the plain string
            // is parsed as a relative URI, so a missing resource still yields a Uri.
            if (id != 0) {
                Decoder.resourceToUri(resource, id)
            } else {
                Uri.parse(value)
            }
        } else {
            Uri.parse(value)
        }
    }

    /**
     * @hide
     */
    fun readFrom(map: Map<String, *>): Configuration {
        // Configuration is in supportedClasses, so this lookup always finds a reader. Errors from
        // nested conversions propagate to the caller.
        val reader = this.reader[Configuration::class.java]!! as ObjectReader<Configuration>
        return reader.readObjectMap(map)
    }
}
