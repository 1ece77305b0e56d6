package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * Turns setting values into undo dumps and back, by their [RevertStrategy].
 */
object ValueHelper {

    /**
     * A settings entry of a list dump.
     */
    class ListItem(val layerSettings: Settings<*>) {
        /**
         * The item holds the settings instance itself, so there is nothing more to apply.
         */
        fun applyItem() {}
    }

    fun dumpValue(value: Any?, revertStrategy: RevertStrategy): Any? = when (revertStrategy) {
        RevertStrategy.SETTINGS_LIST_REVERT -> (value as List<*>).map { ListItem(it as Settings<*>) }
        else -> value
    }

    fun prepareValue(dump: Any?, revertStrategy: RevertStrategy): Any? = dump
}
