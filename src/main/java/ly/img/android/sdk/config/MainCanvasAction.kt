/*
 * Maps the undo and redo canvas actions to and from their lowercase strings.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class MainCanvasAction {
    REDO,

    UNDO;

    fun toValue(): String? = when (this) {
        REDO -> "redo"
        UNDO -> "undo"
    }

    companion object {
        /**
         * Any string other than exactly "redo" or "undo" throws IOException.
         */
        @Throws(IOException::class)
        @JvmStatic
        fun forValue(value: String): MainCanvasAction = when (value) {
            "redo" -> REDO
            "undo" -> UNDO
            else -> throw IOException("Cannot deserialize MainCanvasAction")
        }
    }
}
