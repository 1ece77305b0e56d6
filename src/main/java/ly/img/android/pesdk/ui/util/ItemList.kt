package ly.img.android.pesdk.ui.util

import ly.img.android.pesdk.utils.ObservableList

/**
 * The list of items a panel shows: an [ObservableList], so its adapter follows its changes.
 */
typealias ItemList<T> = ObservableList<T>
