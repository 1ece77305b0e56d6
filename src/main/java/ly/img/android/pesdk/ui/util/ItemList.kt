package ly.img.android.pesdk.ui.util

import ly.img.android.pesdk.ui.panels.items.FolderItem
import ly.img.android.pesdk.ui.panels.items.PanelItem
import ly.img.android.pesdk.utils.ObservableList

/**
 * The list of items a panel shows: an [ObservableList], so its adapter follows its changes.
 */
typealias ItemList<T> = ObservableList<T>

/**
 * Returns the item with the [PanelItem.id] [id], or null. With [deep] the items inside folders
 * ([FolderItem]) are searched as well.
 */
@Suppress("UNCHECKED_CAST")
fun <T> ItemList<T>.getItem(id: String?, deep: Boolean): T? = firstOrNull { (it as? PanelItem)?.id == id }
    ?: if (deep) firstNotNullOfOrNull { (it as? FolderItem)?.items?.firstOrNull { item -> item.id == id } as T? } else null

/**
 * Returns the item with the [PanelItem.id] [id], or null.
 */
fun <T> ItemList<T>.findItem(id: String?): T? = getItem(id, false)
