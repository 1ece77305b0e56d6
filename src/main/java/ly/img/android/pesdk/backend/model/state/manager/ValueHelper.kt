package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * Turns setting values into undo dumps and back, by their [RevertStrategy].
 */
object ValueHelper {

    /**
     * A settings entry of a list dump: the settings and, for [ImglySettings], their values.
     */
    class ListItem(val layerSettings: Settings<*>) {
        private val values = (layerSettings as? ImglySettings)?.dumpValues()

        /**
         * Gives the settings back the values they had when the item was made.
         */
        fun applyItem() {
            values?.let { (layerSettings as ImglySettings).applyDumpValues(it) }
        }
    }

    /**
     * NONE saves nothing; a list of settings is saved item by item; any other value as it is.
     */
    fun dumpValue(value: Any?, revertStrategy: RevertStrategy): Any? = when (revertStrategy) {
        RevertStrategy.NONE -> null
        RevertStrategy.SETTINGS_LIST_REVERT -> (value as List<*>).map { ListItem(it as Settings<*>) }
        else -> value
    }

    /**
     * The value a dump stands for; the items of a list dump get their values back, other entries are dropped.
     */
    fun prepareValue(dump: Any?, revertStrategy: RevertStrategy): Any? = when (revertStrategy) {
        RevertStrategy.NONE -> null
        RevertStrategy.SETTINGS_LIST_REVERT -> (dump as List<*>).filterIsInstance<ListItem>().map { it.applyItem(); it.layerSettings }
        else -> dump
    }
}
