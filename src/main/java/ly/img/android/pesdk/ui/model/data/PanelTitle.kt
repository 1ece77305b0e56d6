package ly.img.android.pesdk.ui.model.data

import androidx.annotation.StringRes
import ly.img.android.model.base.Asset

/**
 * The title shown while the tool with the same id is open.
 *
 * @param id the tool id.
 * @param title string resource of the title.
 */
class PanelTitle(id: String, @StringRes val title: Int) : Asset(id)
