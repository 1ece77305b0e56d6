package ly.img.android.pesdk.ui.model.state

import ly.img.android.sdk.data.AssetList
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.ui.model.data.PanelData
import ly.img.android.pesdk.ui.model.data.PanelTitle
import ly.img.android.pesdk.ui.panels.MenuToolPanel

class UiState : ImglyState() {

    /**
     * Stays null until updateFromMenu runs, so currentTitle is null before then.
     */
    private var currentToolId: String? = null
    /** The title registered for the id of the current tool  */
    val currentTitle: PanelTitle?
        get() = currentToolId?.let { titles.findById(it) }


    /**
     * Takes over the id of the current tool of the menu state.
     *
     * @param menuState the current menu state
     */
    fun updateFromMenu(menuState: UiStateMenu) {
        // Reads the top of the menu tool stack, so the menu state must already be attached.
        currentToolId = menuState.currentTool.id
    }

    /**
     * Both lists live in the companion, so every registration is shared by all UiState instances
     * and stays in place for the life of the process.
     */
    companion object {

        /** Holds dynamically registered titles  */
        private var titles = AssetList<PanelTitle>(PanelTitle::class.java)
        /** Holds dynamically registered panels  */
        private var panels = AssetList<PanelData>(PanelData::class.java)

        init {
            // The main menu is the bottom of every tool stack; the trim and filter panels open only
            // where their packages are in the build.
            addPanel(PanelData("imgly_tool_mainmenu", MenuToolPanel::class.java))
            addPanel(PanelData("imgly_tool_trim", "ly.img.android.pesdk.ui.panels.VideoTrimToolPanel"))
            addPanel(PanelData("imgly_tool_filter", "ly.img.android.pesdk.ui.panels.FilterToolPanel"))
        }

        @JvmStatic
        fun addTitle(title: PanelTitle): AssetList<PanelTitle> {
            // Returns the whole title list rather than the added title.
            titles.register(title)
            return titles
        }

        @JvmStatic
        fun addPanel(panel: PanelData): AssetList<PanelData> {
            panels.register(panel)
            return panels
        }

        @JvmStatic
        fun findPanel(id: String): PanelData? {
            return panels.findById(id)
        }
    }
}
