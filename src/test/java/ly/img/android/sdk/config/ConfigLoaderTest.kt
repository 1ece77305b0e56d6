/*
 * Checks that ConfigLoader.readFrom turns a nested map of lists, strings, booleans and numbers
 * into a config, and that applyOn writes that config into a settings list. The first test sets
 * tools, export, filter, focus, frame and sticker together and reads each resulting state and
 * asset list back. The second checks that a fractional value for an integer and an unknown tool
 * name throw, while an unknown key is only logged. The third covers an export name without a
 * folder and an integer read where a double is wanted.
 */
package ly.img.android.sdk.config

import android.net.Uri
import ly.img.android.pesdk.backend.filter.FilterBase
import ly.img.android.pesdk.backend.filter.LutFilter
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.throughIntent
import ly.img.android.sdk.PhotoEditorSettingsList
import ly.img.android.sdk.VideoEditorSettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.model.state.UiConfigFocus
import ly.img.android.pesdk.ui.model.state.UiConfigFrame
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.items.FolderItem
import ly.img.android.pesdk.ui.panels.items.PanelItem
import ly.img.android.pesdk.ui.panels.items.SpaceItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConfigLoaderTest {

    @Test
    fun mapIsReadAndAppliedToTheSettingsList() {
        val configured: StateHandler = PhotoEditorSettingsList()
        // Numbers arrive as Int or Double, as in the quality 0.9, the scale 0.05 and the tile
        // counts 8 and 4, so the loader converts them to the types of the settings they fill.
        ConfigLoader.readFrom(hashMapOf(
            "tools" to arrayListOf("filter", "focus", "trim", "frame"),
            "export" to hashMapOf("filename" to "content://media/external/images/media/1", "force" to true,
                "image" to hashMapOf("format" to "image/png", "quality" to 0.9)),
            "filter" to hashMapOf("categories" to arrayListOf(hashMapOf("identifier" to "my_luts", "name" to "Mine",
                "items" to arrayListOf(hashMapOf("identifier" to "my_lut", "name" to "Warm", "lutURI" to "file:///lut.png",
                    "horizontalTileCount" to 8, "verticalTileCount" to 4))))),
            "focus" to hashMapOf("items" to arrayListOf("radial", "linear")),
            "frame" to hashMapOf("actions" to arrayListOf("width", "opacity"), "items" to arrayListOf(hashMapOf(
                "identifier" to "my_frame", "name" to "Line", "layoutMode" to "vertical-inside", "relativeScale" to 0.05,
                "imageGroups" to hashMapOf("top" to hashMapOf("midURI" to "file:///frame.png", "midMode" to "stretch"))))),
            "sticker" to hashMapOf("actions" to arrayListOf("flip", "opacity"), "canvasActions" to arrayListOf("delete", "undo"),
                "personalStickers" to true, "categories" to arrayListOf(hashMapOf("identifier" to "mine", "name" to "Mine",
                    "items" to arrayListOf(hashMapOf("identifier" to "my_sticker", "stickerURI" to "file:///sticker.png")))))
        )).applyOn(configured)

        // The checks below read the list returned by throughIntent rather than the configured one,
        // so they cover what that call carries over.
        val settingsList = throughIntent(configured)

        // Only the listed tools this build has stay, in the map's order: the photo editor has the
        // filter, the video editor the filter and trim.
        val tools = settingsList.getState(UiConfigMainMenu::class.java).toolList.map { it.id }
        assertEquals(listOf("imgly_tool_filter"), tools)
        // Only the tools key is set here, and this list is read straight after applyOn without
        // throughIntent.
        val video = VideoEditorSettingsList().also { ConfigLoader.readFrom(hashMapOf("tools" to arrayListOf("filter", "focus", "trim", "frame"))).applyOn(it) }
        assertEquals(listOf("imgly_tool_filter", "imgly_tool_trim"), video.getState(UiConfigMainMenu::class.java).toolList.map { it.id })

        settingsList.getState(PhotoEditorSaveSettings::class.java).let {
            // The export flag force set to true gives the output mode EXPORT_ALWAYS.
            assertEquals(OutputMode.EXPORT_ALWAYS, it.outputMode)
            // The map's quality of 0.9 becomes a jpeg quality of 90, that is 0.9 × 100.
            assertEquals(90, it.jpegQuality)
            // A filename with a content scheme is kept whole as the output URI; the third test
            // shows a bare name going to folder and name instead.
            assertEquals(Uri.parse("content://media/external/images/media/1"), it.outputUri)
        }

        val filters = settingsList.assetConfig.getAssetList(FilterBase::class.java)
        // The filter inside the category is registered as an asset of type LutFilter under its own
        // identifier.
        val lut = filters.first { it.id == "my_lut" } as LutFilter
        // The horizontal tile count is the width.
        assertEquals(8 to 4, lut.width to lut.height)
        val filterList = settingsList.getState(UiConfigFilter::class.java).filterList
        // The none filter comes first, then the configured category as a folder holding its
        // filter.
        assertEquals(listOf("imgly_filter_none", "my_luts"), filterList.map { it.id })
        assertEquals(listOf("my_lut"), (filterList[1] as FolderItem).items.map { it.id })

        // The two listed focus modes, radial and linear, give ids 1 and 3, and id 0 comes first
        // although it is not listed.
        assertEquals(listOf(0, 1, 3), settingsList.getState(UiConfigFocus::class.java).optionList.map { it.id })

        settingsList.getState(UiConfigFrame::class.java).let {
            // The frame actions width and opacity give option ids 3 and 4.
            assertEquals(listOf(3, 4), it.optionList.map { option -> option.id })
            // The none frame is put before the configured frame.
            assertEquals(listOf("imgly_frame_none", "my_frame"), it.frameList.map { item -> item.id })
        }
        val frame = settingsList.assetConfig.getAssetList(FrameAsset::class.java).first { it.id == "my_frame" }
        assertEquals(0.05f, frame.relativeScale)
        // Only the top image group was given, so left stays null, and the mode string stretch is
        // read into the enum constant named Stretch.
        assertTrue(frame.patch.left == null && frame.patch.top?.midMode?.name == "Stretch")

        settingsList.getState(UiConfigSticker::class.java).let {
            // The sticker actions flip and opacity give option ids 5 and 11.
            assertEquals(listOf(5, 11), it.optionList.map { option -> option.id })
            // Delete (7) and undo (9); the actions not listed leave spaces.
            assertEquals(listOf(7, 9), it.quickOptionList.filter { item -> item !is SpaceItem }.map { item -> item.id })
            // The personal add item comes first, then the configured category with its sticker.
            assertEquals(listOf("imgly_sticker_personal_add", "mine"), it.stickerLists.map { item -> item.id })
            // The configured category is a folder holding its one sticker.
            assertEquals(listOf("my_sticker"), (it.stickerLists[1] as FolderItem).items.map { item -> item.id })
        }
    }

    @Test
    fun wrongInputIsRefusedOrLogged() {
        // A tile count of 1.5 cannot become an integer without losing its fraction.
        val fraction = hashMapOf("filter" to hashMapOf("categories" to arrayListOf(hashMapOf("identifier" to "c",
            "items" to arrayListOf(hashMapOf("identifier" to "f", "horizontalTileCount" to 1.5))))))
        val error = runCatching { ConfigLoader.readFrom(fraction) }.exceptionOrNull()
        // The check matches a fragment of the loader's message, so changing that message text
        // breaks this test.
        assertTrue(error is IllegalArgumentException && "to high lost of precision" in error.message!!)

        val unknownEnum = runCatching { ConfigLoader.readFrom(hashMapOf("tools" to arrayListOf("paint"))) }.exceptionOrNull()
        // The tool name is upper-cased and looked up in the Tool enum, so an unknown name fails
        // with the standard Enum.valueOf message.
        assertEquals("No enum constant ly.img.android.sdk.config.Tool.PAINT", unknownEnum?.message)

        val config = ConfigLoader.readFrom(hashMapOf("colour" to "red", "forceCrop" to true))
        assertEquals(true, config.forceCrop)
        // An unknown key, colour, is logged under the ImglyConfigLoader tag and does not stop the
        // known forceCrop in the same map from being read.
        assertTrue(ShadowLog.getLogsForTag("ImglyConfigLoader").any { "unsupported value colour" in it.msg })
    }

    @Test
    fun bareExportNameAndWholeNumberForDoubleAreRead() {
        // A file name without a folder goes to the gallery's own folder.
        val photo = PhotoEditorSettingsList()
        ConfigLoader.readFrom(hashMapOf("export" to hashMapOf("filename" to "my_photo"))).applyOn(photo)
        photo.getState(PhotoEditorSaveSettings::class.java).let { assertEquals("" to "my_photo", it.outputFolder to it.outputName) }

        // javaObjectType asks for the boxed java.lang.Double class rather than the primitive
        // double, and the Int 3 comes back as 3.0.
        assertEquals(3.0, ConfigLoader.ObjectReader(Export::class.java).convertNumber(3, Double::class.javaObjectType))
    }
}
