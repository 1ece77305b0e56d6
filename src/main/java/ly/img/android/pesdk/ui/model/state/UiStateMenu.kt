package ly.img.android.pesdk.ui.model.state

import android.util.Log
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.ui.model.data.PanelData
import ly.img.android.pesdk.ui.panels.AbstractToolPanel

/**
 * A MenuState is containing the complete menu state. This includes
 * basically the tool stack and methods to manipulate it.
 */
class UiStateMenu : ImglyState() {

    /**
     * The active panels of the editor
     */
    lateinit var toolStack: ToolStack
        private set

    /**
     * Lazy, so the state model is looked up on first use rather than at construction.
     */
    private val progressState: ProgressState by lazy { getStateModel(ProgressState::class.java) }

    /**
     * A helper method to get the current [PanelData] at the top of [toolStack]
     */
    val currentTool: PanelData
        get() = currentToolEntry.panelData

    /**
     * A helper method to get the current [ToolEntry] at the top of [toolStack]
     */
    val currentToolEntry get() = toolStack[toolStack.size - 1]

    /**
     * The current active panel, it is the top of the stack
     */
    val currentPanel: AbstractToolPanel
        get() = currentToolEntry.panel



    /**
     * This class is used for holding panels in the [ToolStack].
     * A instance of this class holds references to the
     * [PanelData] and to the actual [AbstractToolPanel] itself
     */
    class ToolEntry(@JvmField val panelData: PanelData, @JvmField val panel: AbstractToolPanel)

    /**
     * Index 0 is the bottom entry, holding the main menu after attach, and the last index is the
     * current tool. popTool, resetToolStack and selectTool never remove index 0, so
     * currentToolEntry always has an entry after attach.
     */
    class ToolStack(private val stateHandler: EditorStateHandler) : ArrayList<ToolEntry>() {
        /**
         * Push a panel on current panel stack
         *
         * @param panelData the data of the panel to create
         * @return true if the panel could be created and was added, false otherwise
         */
        fun push(panelData: PanelData): Boolean {
            // createPanel can return null; push then returns false and leaves the stack unchanged.
            val instance = panelData.createPanel(stateHandler)
            return if (instance != null) {
                add(ToolEntry(panelData, instance))
            } else {
                Log.e("PESDK", "Panel class not found, you may not have included the package")
                false
            }
        }
    }

    override fun attachToEditorHandler(stateHandler: EditorStateHandler) {
        super.attachToEditorHandler(stateHandler)
        toolStack = UiStateMenu.ToolStack(stateHandler).apply {
            // The main menu panel must be registered through UiState.addPanel before attach, or
            // the !! throws.
            push(UiState.findPanel("imgly_tool_mainmenu")!!)
        }
        // The history adds a step for each accepted tool.
        addListener(getStateModel(HistoryState::class.java))
        // Events go out only after toolStack is assigned, so listeners can read currentTool.
        dispatchEvent("UiStateMenu.TOOL_STACK_CHANGED")
        dispatchEvent("UiStateMenu.ENTER_TOOL")
    }

    fun popTool(revert: Boolean) {
        // With only the bottom entry left, this does nothing and dispatches no event.
        if (toolStack.size > 1) {
            dispatchEvent(if (revert) "UiStateMenu.CANCEL_AND_LEAVE" else "UiStateMenu.ACCEPT_AND_LEAVE")
            val old = currentToolEntry
            // The entry is removed first, so during detach, revertChanges and onDetached the current
            // tool is already the entry below.
            toolStack.remove(old)
            old.panel.detach(revert)
            if (revert)
                old.panel.revertChanges()
            old.panel.onDetached()

            dispatchEvent("UiStateMenu.TOOL_STACK_CHANGED")
            dispatchEvent(if (revert) "UiStateMenu.LEAVE_AND_REVERT_TOOL" else "UiStateMenu.LEAVE_TOOL")
            // ENTER_GROUND is sent only when this pop leaves just the bottom entry.
            if (toolStack.size == 1)
                dispatchEvent("UiStateMenu.ENTER_GROUND")
        }
    }

    /**
     * Dispatches the "UiStateMenu.ACCEPT_CLICKED" event
     */
    fun onAcceptClicked() {
        dispatchEvent("UiStateMenu.ACCEPT_CLICKED")
    }

    /**
     * Dispatches the "UiStateMenu.CANCEL_CLICKED" event
     */
    fun onCancelClicked() {
        dispatchEvent("UiStateMenu.CANCEL_CLICKED")
    }

    /**
     * Dispatches the "UiStateMenu.CLOSE_CLICKED" event, unless a progress is running
     */
    fun onCloseClicked() {
        // Close and save clicks are dropped while a progress is running.
        if (!progressState.isInProgress())
            dispatchEvent("UiStateMenu.CLOSE_CLICKED")
    }

    /**
     * Dispatches the "UiStateMenu.SAVE_CLICKED" event, unless a progress is running
     */
    fun onSaveClicked() {
        if (!progressState.isInProgress())
            dispatchEvent("UiStateMenu.SAVE_CLICKED")
    }

    /**
     * Selects the tool of the selected layer, or resets the tool stack if no layer is selected
     */
    fun onLayerSettingsChanged(listSettings: LayerListSettings) {
        val layerSettings = listSettings.selectedLayer
        if (layerSettings != null) {
            // A selected layer without a tool id leaves the stack as it is.
            layerSettings.getLayerToolId()?.let {
                selectToolById(it)
            }
        } else
            resetToolStack()
    }

    /**
     * Removes all tools above the bottom of the stack
     */
    fun resetToolStack() {
        if (toolStack.size > 1) {
            var wasOnGround = true
            for (i in toolStack.size - 1 downTo 1) {
                // Upper panels are detached without revert, so their changes are kept.
                toolStack.removeAt(i).panel.apply { detach(false); onDetached() }
                wasOnGround = false
            }
            dispatchEvent("UiStateMenu.TOOL_STACK_CHANGED")
            dispatchEvent(if (wasOnGround) "UiStateMenu.ENTER_TOOL" else "UiStateMenu.LEAVE_TOOL")
            dispatchEvent("UiStateMenu.ENTER_GROUND")
        }
    }

    /**
     * Selects the tool with the given id, or resets the tool stack if no such panel is registered
     */
    fun selectToolById(toolId: String) {
        val panel = UiState.findPanel(toolId)
        if (panel != null)
            selectTool(panel)
        else
            resetToolStack()
    }

    /**
     * Replaces all tools above the bottom of the stack with the given one,
     * or refreshes the current panel if it is already the current tool.
     *
     * @param newTool the panel data of the tool to select
     */
    fun selectTool(newTool: PanelData) {
        val oldTool = currentToolEntry
        // The same tool already on top is only refreshed, with no stack events.
        if (oldTool.panelData != newTool) {
            // Stays true only when the stack held just the bottom entry, giving ENTER_TOOL,
            // otherwise LEAVE_TOOL.
            var wasOnGround = true
            for (i in toolStack.size - 1 downTo 1) {
                toolStack.removeAt(i).panel.apply { detach(false); onDetached() }
                wasOnGround = false
            }
            toolStack.push(newTool)
            dispatchEvent("UiStateMenu.TOOL_STACK_CHANGED")
            dispatchEvent(if (wasOnGround) "UiStateMenu.ENTER_TOOL" else "UiStateMenu.LEAVE_TOOL")
        } else
            oldTool.panel.refresh()
    }

}
