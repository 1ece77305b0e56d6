/*
 * Holds themes keyed by name; parseRaw rebuilds the map by reading each inner value map into a
 * Theme through one shared reader.
 */
package ly.img.android.sdk.config

/**
 * @exclude
 */
class Custom {
    var themes = mutableMapOf<String, Theme>()

    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun parseRaw(values: Map<String, Map<String, Any?>>) {
        // Clearing first means names missing from the new input do not keep old themes.
        themes.clear()
        values.forEach {
            themes[it.key] = reader.readObjectMap(it.value)
        }
    }

    companion object {
        val reader = ConfigLoader.ObjectReader<Theme>(Theme::class.java)
    }
}
