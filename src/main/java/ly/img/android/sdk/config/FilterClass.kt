package ly.img.android.sdk.config

import android.util.Log

import ly.img.android.pesdk.assets.filter.basic.FilterPackBasic
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.filter.b_2
import ly.img.android.pesdk.backend.filter.d_2
import ly.img.android.pesdk.backend.model.state.manager.i_2
import ly.img.android.pesdk.ui.util.a
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.panels.items.e_2
import ly.img.android.pesdk.ui.panels.items.f_2

/**
 * @exclude
 */
class FilterClass {
    var categories: Array<FilterCategoryClass>? = null
    var flattenCategories: Boolean? = null

    fun applyOn(settingsList: i_2) {
        // Each list stays empty when FilterPackBasic's class is absent at runtime.
        val flatCategories = a<ly.img.android.pesdk.ui.panels.f.a>().apply {
            skipIfNotExists {
                addAll(FilterPackBasic.getFilterPack())
            }
        }

        val flatItems = a<ly.img.android.pesdk.ui.panels.f.a>().apply {
            skipIfNotExists {
                addAll(FilterPackBasic.getFilterPackWithoutFolders())
            }
        }

        // If UiConfigFilter's class is missing, the whole step is skipped.
        skipIfNotExists {
            settingsList.getSettingsModel(UiConfigFilter::class.java).apply {
                if (categories == null) {
                    // Only flattenCategories == true picks the folderless list, and null counts as
                    // false.
                    G(if (flattenCategories == true) flatItems else flatCategories)
                    return@apply
                }

                val assetConfig = settingsList.d()

                E().apply {
                    clear()
                    // The none entry always comes first, before any configured category.
                    add(e_2("imgly_filter_none", R.string.pesdk_filter_asset_none))
                    // A category or filter without an identifier throws RuntimeException and
                    // aborts the remaining list.
                    categories?.forEach { category ->
                        val id = category.identifier
                            ?: throw RuntimeException("Filter category must have an id")
                        // A category whose id matches a built-in one is reused and its configured
                        // items are ignored. With flattening, an f_2 match is expanded through
                        // m().
                        flatCategories.w(id, true)?.let {
                            if (flattenCategories == true && it is f_2) {
                                addAll(it.m())
                            } else {
                                add(it)
                            }
                        } ?: category.items?.let { filters ->
                            val validFilters = filters.map { filter: FilterItem ->
                                val filterId = filter.identifier
                                    ?: throw RuntimeException("The identifier of a filter is NOT optional")

                                // A filter whose identifier matches a built-in item is reused, and
                                // only unmatched ones are built here.
                                flatItems.v(filter.identifier) ?: run {
                                    // Precedence is lutURI first, then lightColor, whose darkColor
                                    // must be set or !! throws.
                                    val newFilter = filter.lutURI?.uri?.let { uri ->
                                        d_2(
                                            filterId,
                                            ImageSource.create(uri)!!,
                                            filter.verticalTileCount,
                                            filter.horizontalTileCount
                                        )
                                    }
                                        ?: filter.lightColor?.let {
                                            ly.img.android.pesdk.backend.filter.a(
                                                filterId,
                                                it.value,
                                                filter.darkColor!!.value
                                            )
                                        } ?: run {
                                        // A filter with neither a LUT nor colors is logged and
                                        // replaced by b_2.k instead of failing.
                                        Log.e("ConfigLoader", "Not found Item with id $filterId")
                                        b_2.k
                                    }
                                    assetConfig.S(true, newFilter)
                                    e_2(filterId, filter.name)
                                }
                            }

                            // Flattening adds the filters directly. Otherwise each category wraps
                            // them in one f_2.
                            if (flattenCategories == true) {
                                addAll(validFilters)
                            } else {
                                add(
                                    f_2(
                                        id,
                                        category.name,
                                        category.thumbnailURI?.uri?.let {
                                            // Without a thumbnail URI, the broken-or-missing-file
                                            // drawable is used.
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
