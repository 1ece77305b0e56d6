package ly.img.android.pesdk.ui.panels.items

/**
 * An option of the frame tool: 3 width, 4 opacity, 5 replace.
 */
typealias FrameOption = QuickOptionItem
