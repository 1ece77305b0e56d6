package ly.img.android.pesdk.ui.util

import android.view.View
import android.view.ViewGroup

/**
 * Holds View extension helpers; import the member to use them.
 */
object ViewUtils {
    /**
     * Calls [block] for every child of this view, descending into nested groups when [recursive] is set.
     */
    fun View.eachChild(recursive: Boolean = true, block: (View) -> Unit) {
        // A plain View has no children, so block is never called for it.
        if(this is ViewGroup) {
            // For childCount 0 the range is empty and nothing runs.
            for (i in 0..(this.childCount - 1)) {
                val view = this.getChildAt(i)
                // Pre-order: each child is visited before its own descendants.
                block(view)
                if (recursive)
                    view.eachChild(block = block)
            }
        }
    }

    /**
     * Calls [block] for this view and for all its descendants.
     */
    fun View.applyFocusState(block: (View) -> Unit) {
        block(this)
        eachChild(block = block)
    }
}
