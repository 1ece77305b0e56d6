/*
 * Turns configured filter categories into the filter list of the UI filter state and registers
 * newly built filters with the asset config. applyOn first builds two lists from the basic filter
 * pack, one grouped into folders and one flat. With no categories configured, the state simply
 * takes one of these lists. Otherwise a category whose id is built in reuses that entry, and each
 * configured filter whose id is built in reuses that item. Any other filter becomes a LUT filter
 * or a scaled color filter and is handed to the asset config before its list item is made.
 */
package ly.img.android.sdk.config

import android.util.Log

import ly.img.android.pesdk.assets.filter.basic.FilterPackBasic
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.R
import ly.img.android.pesdk.backend.filter.FilterBase
import ly.img.android.pesdk.backend.filter.LutFilter
import ly.img.android.pesdk.backend.filter.ScaledFilter
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.items.PanelItem
import ly.img.android.pesdk.ui.util.ItemList
import ly.img.android.pesdk.ui.util.findItem
import ly.img.android.pesdk.ui.util.getItem
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.panels.items.FolderItem
import ly.img.android.pesdk.ui.panels.items.FilterItem as FilterListItem

/**
 * @exclude
 */
class FilterClass {
    var categories: Array<FilterCategoryClass>? = null
    var flattenCategories: Boolean? = null

    fun applyOn(settingsList: StateHandler) {
        // Built-in filters grouped into folders; used to match category ids.
        val flatCategories = ItemList<PanelItem>().apply {
            skipIfNotExists {
                addAll(FilterPackBasic.getFilterPack())
            }
        }

        // Same pack without folders; used to match single filter ids, so a configured filter with
        // a built-in id reuses the built-in item.
        val flatItems = ItemList<PanelItem>().apply {
            skipIfNotExists {
                addAll(FilterPackBasic.getFilterPackWithoutFolders())
            }
        }

        skipIfNotExists {
            settingsList.getState(UiConfigFilter::class.java).apply {
                if (categories == null) {
                    // Without categories the state takes a built-in list; for example,
                    // flattenCategories = null counts as not true and gives the foldered list.
                    filterList = if (flattenCategories == true) flatItems else flatCategories
                    return@apply
                }

                val assetConfig = settingsList.assetConfig

                filterList.apply {
                    // The old list is cleared, so the result holds the none entry followed by
                    // whatever the configured categories produce, in their order.
                    clear()
                    // The none entry always comes first, ahead of every category.
                    add(FilterListItem("imgly_filter_none", R.string.pesdk_filter_asset_none))
                    // Each category yields a built-in match or its configured filters; with
                    // neither, it is only logged and adds nothing.
                    categories?.forEach { category ->
                        val id = category.identifier
                            ?: throw RuntimeException("Filter category must have an id")
                        // A category whose id matches a built-in one is reused and its configured
                        // items are ignored. With flattening, a FolderItem match is expanded into
                        // its items.
                        flatCategories.getItem(id, true)?.let {
                            if (flattenCategories == true && it is FolderItem) {
                                addAll(it.items)
                            } else {
                                add(it)
                            }
                        } ?: category.items?.let { filters ->
                            val validFilters = filters.map { filter: FilterItem ->
                                val filterId = filter.identifier
                                    ?: throw RuntimeException("The identifier of a filter is NOT optional")

                                // When the identifier matches no built-in item, a new filter is
                                // built, registered and wrapped in a list item.
                                flatItems.findItem(filter.identifier) ?: run {
                                    // A LUT URI takes precedence, so a filter with both a LUT and
                                    // colors becomes a LutFilter, tiled 5 by 5 unless the counts
                                    // are set.
                                    val newFilter = filter.lutURI?.uri?.let { uri ->
                                        LutFilter(
                                            filterId,
                                            ImageSource.create(uri)!!,
                                            filter.horizontalTileCount,
                                            filter.verticalTileCount
                                        )
                                    }
                                        ?: filter.lightColor?.let {
                                            // Used only when lightColor is set and there is no
                                            // LUT; darkColor must then be set as well, or this
                                            // throws.
                                            ScaledFilter(
                                                filterId,
                                                it.value,
                                                filter.darkColor!!.value
                                            )
                                        } ?: run {
                                        // A filter with neither a LUT nor colors is logged and
                                        // replaced by FilterBase.NONE instead of failing.
                                        Log.e("ConfigLoader", "Not found Item with id $filterId")
                                        FilterBase.NONE
                                    }
                                    // The built filter reaches the asset config before the list
                                    // item that refers to it by filterId is returned.
                                    assetConfig.updateConfigs(true, newFilter)
                                    // The list item carries only the id and name; the filter
                                    // itself was registered just above.
                                    FilterListItem(filterId, filter.name)
                                }
                            }

                            // Flattening adds the filters directly. Otherwise each category wraps
                            // them in one FolderItem.
                            if (flattenCategories == true) {
                                addAll(validFilters)
                            } else {
                                add(
                                    FolderItem(
                                        id,
                                        category.name,
                                        category.thumbnailURI?.uri?.let {
                                            // A category without a thumbnail URI shows the
                                            // broken-or-missing-file drawable instead.
                                            ImageSource.create(it)
                                        } ?: ImageSource.create(R.drawable.imgly_broken_or_missing_file),
                                        validFilters
                                    )
                                )
                            }
                        } ?: Log.i("ConfigLoader", "Does not found filter category with id $id")
                    }
                }
            }
        }
    }
}
