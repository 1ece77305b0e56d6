package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateChangeListener

/**
 * The undo history of the editor. A step holds the values of the settings with a revert strategy
 * other than NONE: the first step is taken when the state is made, and each accepted tool
 * ("UiStateMenu.ACCEPT_AND_LEAVE") adds one.
 *
 * State Events:
 * * "HistoryState.HISTORY_CHANGED" a step was added, or undo or redo went to another step.
 */
open class HistoryState : ImglyState(), StateChangeListener {

    /**
     * Per step, the dumps of the settings by their class.
     */
    private val steps = ArrayList<HashMap<Class<*>, Array<Any?>>>()
    private var position = -1

    /**
     * True while there is a step to undo to.
     */
    val hasUndo: Boolean
        get() = position > 0

    /**
     * True while there is a step to redo to.
     */
    val hasRedo: Boolean
        get() = position < steps.size - 1

    override fun onAttached() {
        super.onAttached()
        saveStep()
    }

    override fun onStateChanged(event: String) {
        if (event == "UiStateMenu.ACCEPT_AND_LEAVE") saveStep()
    }

    /**
     * Adds the current values as the step after the current one; the steps redo would go to are dropped.
     */
    fun saveStep() {
        while (steps.size > position + 1) steps.removeAt(steps.size - 1)
        steps.add(HashMap<Class<*>, Array<Any?>>().also { step ->
            revertibleSettings().forEach { step[it.javaClass] = it.dumpValues() }
        })
        position = steps.size - 1
        dispatchEvent("HistoryState.HISTORY_CHANGED")
    }

    fun undo() {
        if (hasUndo) goTo(position - 1)
    }

    fun redo() {
        if (hasRedo) goTo(position + 1)
    }

    /**
     * Gives the settings of the classes the values of the current step, e.g. when a tool is cancelled.
     */
    fun revertToCurrentStep(settingsClasses: Array<Class<out Settings<*>>>) {
        applyStep(revertibleSettings().filter { settings -> settingsClasses.any { it.isInstance(settings) } })
    }

    private fun goTo(stepPosition: Int) {
        position = stepPosition
        applyStep(revertibleSettings())
        dispatchEvent("HistoryState.HISTORY_CHANGED")
    }

    /**
     * Settings made after the step had their default values then.
     */
    private fun applyStep(settingsList: List<ImglySettings>) {
        val step = steps[position]
        settingsList.forEach {
            it.applyDumpValues(step[it.javaClass] ?: it.javaClass.newInstance().dumpValues())
        }
    }

    private fun revertibleSettings() = stateHandler.states.filterIsInstance<ImglySettings>().filter { it.isRevertible }
}
